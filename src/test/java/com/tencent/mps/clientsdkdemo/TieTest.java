/*
 * Robolectric tests for video enhancement. One test picks a local clip and checks that the
 * settings page shows what the shadow retriever and extractor report. Pressing play then runs the
 * processor into the licence refusal and destroys the SDK handle. Other tests cover the SDK
 * singleton's offline and online licence results around deInit, the order in which model selection
 * picks a config, and the processor's error path on a missing file. The last test cancels a run
 * and expects both recordings and the GL thread to end. Shadow metadata and tracks are registered
 * before the pick, because the app reads them once the settings page opens.
 */
package com.tencent.mps.clientsdkdemo;

import static com.tencent.mps.clientsdkdemo.AppTestSupport.CLIP;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.alertMessage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.currentPage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.idle;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.openPage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.pickLocal;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.progressDialog;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.registerClip;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.textOf;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.tencent.mps.clientsdkdemo.opengl.TSRProcessor;
import com.tencent.mps.clientsdkdemo.view.fragments.TIESettingsFragment;
import com.tencent.mps.clientsdkdemo.view.preference.ListPreference;
import com.tencent.mps.tie.api.TSRSdk;
import com.tencent.mps.tie.api.TSRSdk.TSRSdkLicenseStatus;
import com.tencent.mps.tie.hide.QneModelSelector;
import com.tencent.mps.tie.qnewrap.ModelConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Robolectric gives each test a fresh application and shadow state, so metadata, tracks and logs
 * registered in one test are not seen by the next.
 */
@RunWith(RobolectricTestRunner.class)
public class TieTest {

    /** J4: a picked video opens its settings; play runs the processor into the licence refusal. */
    @Test
    public void pickedVideoOpensSettingsAndPlayEndsInTheLicenceRefusal() {
        // The first card is video enhancement.
        MainActivity activity = openPage(0);

        // The host's part: the picked document, and what the retriever and extractor read.
        String copy = registerClip(activity);
        // Metadata is keyed by the copy's path from registerClip, because the app reads the copy
        // rather than the picked URI; 800000 bps is shown below as 800kbps.
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "30");
        // The track's 640x360 AVC format is what the resolution row below reports as "640x360".
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[64]);

        // The pick comes after all registrations, because the settings page reads the copy's
        // metadata as soon as it opens.
        pickLocal(activity, CLIP);
        // The page switch is asynchronous, so the test waits for the settings fragment, then idles
        // so its views are filled before they are read.
        waitUntil(() -> currentPage(activity) instanceof TIESettingsFragment);
        idle();

        TIESettingsFragment page = (TIESettingsFragment) currentPage(activity);
        View root = page.requireView();
        // The row shows the clip's file name, not the path of its copy.
        assertEquals("clip.mp4", textOf(root, R.id.choose_file_text));
        assertEquals(activity.getString(R.string.video_resolution) + "640x360", textOf(root, R.id.resolution));
        assertEquals(activity.getString(R.string.video_bitrate) + "800kbps", textOf(root, R.id.bitrate));
        // Both side lists and the ratio list still hold their defaults, since nothing has been
        // chosen yet.
        assertEquals(activity.getString(R.string.left_video_default), listValue(page, R.string.pref_key_left_video));
        assertEquals(activity.getString(R.string.right_video_default), listValue(page, R.string.pref_key_right_video));
        assertEquals("Full Screen Adaptive", listValue(page, R.string.pref_key_sr_ratio));

        View play = root.findViewById(R.id.process_video);
        // Play starts processing; the first alert dialog to appear marks the end of the attempt.
        play.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The progress dialog keeps the start message but is hidden once the refusal arrives.
        Dialog progress = progressDialog();
        assertEquals(activity.getString(R.string.start_process_video), textOf(progress.getWindow().getDecorView(), R.id.message));
        assertFalse(progress.isShowing());
        String error = alertMessage();
        // The message is the prefix followed by the status name; indexOf(": ") + 2 skips the colon
        // and the space to isolate the status, which must not be AVAILABLE.
        assertTrue(error, error.startsWith("Online verify sdk license failed: "));
        assertNotEquals(TSRSdkLicenseStatus.AVAILABLE.toString(), error.substring(error.indexOf(": ") + 2));
        // After the refusal the user stays on the same page with the play button visible, so
        // processing can be started again.
        assertSame(page, currentPage(activity));
        assertEquals(View.VISIBLE, play.getVisibility());
        // Released: the SDK handle it created is destroyed.
        waitUntil(() -> ShadowLog.getLogsForTag("TSRSdkNative").stream()
                .anyMatch(log -> log.msg.startsWith("destroy sdk handle")));
    }

    /** J12: offline and online licences are refused; deInit lets init start again. */
    @Test
    public void licenceIsRefusedOfflineAndOnlineAndDeInitLetsInitStartAgain() throws IOException {
        // TSRSdk is a singleton, so each init below is followed by deInit; otherwise the next init
        // would be ignored.
        Context context = RuntimeEnvironment.getApplication();
        TSRSdk sdk = TSRSdk.getInstance();
        List<String> logs = new ArrayList<>();

        // A licence path that does not exist gives UNAVAILABLE.
        assertEquals(TSRSdkLicenseStatus.UNAVAILABLE,
                sdk.init(context, 0L, "/no/such/licence.lic", (level, tag, msg) -> logs.add(msg)));
        sdk.deInit();

        // An existing but unacceptable licence file yields a third status, neither AVAILABLE nor
        // UNAVAILABLE, and the refusal is also sent to the log callback.
        File licence = new File(context.getCacheDir(), "tsr.lic");
        try (FileWriter writer = new FileWriter(licence)) {
            writer.write("any licence text\n");
        }
        TSRSdkLicenseStatus offline = sdk.init(context, 0L, licence.getPath(), (level, tag, msg) -> logs.add(msg));
        assertNotEquals(TSRSdkLicenseStatus.AVAILABLE, offline);
        assertNotEquals(TSRSdkLicenseStatus.UNAVAILABLE, offline);
        assertTrue(logs.stream().anyMatch(msg -> msg.contains("refused")));
        sdk.deInit();

        List<TSRSdkLicenseStatus> online = new ArrayList<>();
        // The online overload reports through the status callback, and the callback has already
        // run when init returns, because the size is checked straight after.
        sdk.init(context, 0L, 0, online::add, (level, tag, msg) -> { });
        assertEquals(1, online.size());
        assertNotEquals(TSRSdkLicenseStatus.AVAILABLE, online.get(0));
        // Without deInit a repeat init does nothing and reports nothing.
        sdk.init(context, 0L, 0, online::add, (level, tag, msg) -> { });
        assertEquals(1, online.size());
        sdk.deInit();
        // After deInit the same call reports again, adding a second entry.
        sdk.init(context, 0L, 0, online::add, (level, tag, msg) -> { });
        assertEquals(2, online.size());
        assertNotEquals(TSRSdkLicenseStatus.AVAILABLE, online.get(1));
        // The final deInit leaves the singleton uninitialised for later tests.
        sdk.deInit();
    }

    /** J13: the first model in ConditionComparator order whose limits hold both sides. */
    @Test
    public void selectModelPicksTheSmallestFittingModelInComparatorOrder() {
        // Landscape sorts by max_height first, portrait by max_width first.
        assertModel("smdeblur_640x368", 640, 368, 3, QneModelSelector.selectModel(600, 300));
        // 1000x900 is still landscape; it gets the square single-channel model, while the small
        // deblur models above have three channels.
        assertModel("QuickCNN_1280x1280", 1280, 1280, 1, QneModelSelector.selectModel(1000, 900));
        assertModel("smdeblur_360x640", 360, 640, 3, QneModelSelector.selectModel(300, 600));
        // 900x1000 is portrait and gets the tall 1080x1928 model.
        assertModel("QuickCNN_1080x1928", 1080, 1928, 1, QneModelSelector.selectModel(900, 1000));
        // Beyond every bounded entry, the one without a condition.
        assertModel("QuickCNN_1920x1080", 1920, 1080, 1, QneModelSelector.selectModel(3840, 2160));
    }

    /**
     * A path that cannot be opened must end in onError and never in onProcessDone.
     */
    @Test
    public void unreadableVideoReportsAnErrorThroughTheListener() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicReference<String> error = new AtomicReference<>();
        List<String> done = new ArrayList<>();
        TSRProcessor processor = new TSRProcessor(activity);
        // The arguments are the input path, the left and right mode strings, the ratio text and a
        // 320x240 size.
        processor.start("/no/such/video.mp4", "Normal playback", "Normal playback", "1.0", 320, 240,
                new TSRProcessor.EglThreadListener() {
                    @Override
                    public void onError(String errInfo) {
                        error.set(String.valueOf(errInfo));
                    }

                    @Override
                    public void onProcessDone(String leftFilePath, String rightFilePath) {
                        done.add(leftFilePath);
                    }

                    @Override
                    public void onProgressCallback(int progress) {
                    }
                });
        // The error arrives on another thread, so the test waits for the listener to store it.
        waitUntil(() -> error.get() != null);
        assertTrue(done.isEmpty());
        // It stops before the licence check: no SDK handle was made.
        assertNull(ShadowLog.getLogsForTag("TSRSdkNative").stream()
                .filter(log -> log.msg.startsWith("create sdk handle")).findFirst().orElse(null));
        // Release is still needed after a failed start.
        processor.release();
    }

    /** Released mid-run, the processor ends both recordings and its GL thread. */
    @Test
    public void releaseMidRunEndsBothRecordingsAndTheGlThread() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String copy = registerClip(activity);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[64]);
        // The thread snapshot taken before start lets the GL thread be found as the new thread
        // named EglThread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<String> done = new ArrayList<>();
        TSRProcessor processor = new TSRProcessor(activity);
        processor.start(copy, "Normal playback", "Normal playback", "1.0", 320, 240,
                new TSRProcessor.EglThreadListener() {
                    @Override
                    public void onError(String errInfo) {
                    }

                    @Override
                    public void onProcessDone(String leftFilePath, String rightFilePath) {
                        done.add(leftFilePath);
                    }

                    @Override
                    public void onProgressCallback(int progress) {
                    }
                });
        // Waiting for the "start decode" log makes release land while decoding and recording are
        // running.
        waitUntil(() -> ShadowLog.getLogsForTag("TSRProcessor").stream()
                .anyMatch(log -> log.msg.equals("start decode")));
        Thread glThread = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().equals("EglThread"))
                .findFirst().orElseThrow();

        processor.release();
        // Release must end the GL thread; this wait would not finish if it kept running.
        waitUntil(() -> !glThread.isAlive());
        // Each side's recorder must log a stop() that names its own output file, left.mp4 or
        // right.mp4.
        for (String side : new String[]{"left.mp4", "right.mp4"}) {
            assertTrue(side, ShadowLog.getLogsForTag("MediaRecorder").stream()
                    .anyMatch(log -> log.msg.startsWith("stop() ") && log.msg.contains(side)));
        }
        // A cancelled run is not reported as done.
        assertTrue(done.isEmpty());
    }

    /**
     * Besides the id, size and channel count, every selected model is expected to have scale 1.
     */
    private static void assertModel(String id, int width, int height, int channel, ModelConfig config) {
        assertNotNull(config);
        assertEquals(id, config.getId());
        assertEquals(width, config.getWidth());
        assertEquals(height, config.getHeight());
        assertEquals(channel, config.getChannel());
        assertEquals(1, config.getScale());
    }

    private static String listValue(TIESettingsFragment page, int keyRes) {
        // The key comes from a string resource, and the preference is cast to the app's own
        // ListPreference to read its stored value.
        return ((ListPreference) page.findPreference(page.getString(keyRes))).getValue();
    }
}
