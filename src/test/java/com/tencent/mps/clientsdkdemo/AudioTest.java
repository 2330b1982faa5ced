/*
 * Robolectric tests drive the audio page (page 2) through its own buttons and lists: the built-in
 * sample pairs, a picked WAV processed into AGC.wav, saving to the Music collection, the
 * PCM-to-WAV header, error dialogs, a run that outlives its activity, and the waveform bars. Host
 * services come from shadows instead of a device. setUp gives every media player a fixed duration,
 * picked files are streams registered on the content resolver, and their format comes from
 * ShadowMediaExtractor tracks. pickAndProcess, assertIcon, rms and workerOf are shared by several
 * tests.
 */
package com.tencent.mps.clientsdkdemo;

import static com.tencent.mps.clientsdkdemo.AppTestSupport.alertMessage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.assetBytes;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.cards;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.copyOf;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.currentPage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.dialogList;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.idle;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.openPage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.pickLocal;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.pressBack;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.textOf;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mps.clientsdkdemo.utils.PcmToWavHelper;
import com.tencent.mps.clientsdkdemo.view.fragments.MPAFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * 3725000 ms is 3725 s, which is 3600 s (1 h) plus 120 s (2 min) plus 5 s, so every total-time
     * field should read 01:02:05.
     */
    private static final int DURATION_MS = 3725000; // shown as 01:02:05

    /**
     * Runs before each test, so every test sees the same length; the 0 is the ShadowMediaPlayer
     * preparation delay, so players prepare at once.
     */
    @Before
    public void setUp() {
        // The host's part: every audio the players open lasts DURATION_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    }

    /** J8: permission asked, six built-in pairs, names and times shown, one side plays at a time. */
    @Test
    public void builtInPairShowsNamesAndTimesAndPlaysOneSideAtATime() {
        MainActivity activity = openPage(2);
        // Nothing is granted here, so opening the page must leave a microphone request behind.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // The order must match the order of the rows in the list the page shows on opening, since
        // the rows are checked by index.
        int[] titles = {R.string.AEC_s, R.string.AGC_s, R.string.ANS_s, R.string.LoudNorm_s,
                R.string.AIDenoise_s, R.string.Enhancement_s};
        RecyclerView list = dialogList(activity);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), textOf(list.getChildAt(i), R.id.text));
        }

        // Row 1 is the AGC pair, so the page loads agc_origin.wav and agc_convert.wav.
        list.getChildAt(1).performClick();
        idle();
        assertEquals("agc_origin.wav", textOf(activity, R.id.originAudioFileName));
        assertEquals("agc_convert.wav", textOf(activity, R.id.convertAudioFileName));
        // Both totals come from DURATION_MS, because setUp makes every player report that length.
        assertEquals("01:02:05", textOf(activity, R.id.origin_total_time));
        assertEquals("01:02:05", textOf(activity, R.id.convert_total_time));

        activity.findViewById(R.id.btn_origin_audio_play).performClick();
        // 2100 ms of main-looper time shows as 00:00:02, so the running time counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:00:02", textOf(activity, R.id.origin_running_time));
        assertIcon(activity, R.id.btn_origin_audio_play, R.drawable.pause_circle);

        // Starting the other side must stop the first one: after another 3100 ms the origin still
        // reads 00:00:02 and its icon is back to play.
        activity.findViewById(R.id.btn_convert_audio_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("00:00:03", textOf(activity, R.id.convert_running_time));
        assertEquals("00:00:02", textOf(activity, R.id.origin_running_time));
        assertIcon(activity, R.id.btn_convert_audio_play, R.drawable.pause_circle);
        assertIcon(activity, R.id.btn_origin_audio_play, R.drawable.play_circle);
    }

    /** J9: a picked WAV processed in AGC mode comes back as AGC.wav, and the page loads both. */
    @Test
    public void localWavProcessedInAgcModeIsLoadedBesideTheOriginal() throws IOException {
        MainActivity activity = openPage(2);
        byte[] input = assetBytes("audio/agc_origin.wav");
        // 16000 is the sample rate the extractor track reports for the copied file.
        pickAndProcess(activity, new ByteArrayInputStream(input), 16000);
        // Processing finishes off the main thread, so the test polls until the processed name
        // appears.
        waitUntil(() -> activity.findViewById(R.id.convertAudioFileName) != null
                && "AGC.wav".equals(textOf(activity, R.id.convertAudioFileName)));
        idle();
        // The original takes its name from the picked uri's last segment.
        assertEquals("in.wav", textOf(activity, R.id.originAudioFileName));
        assertEquals("01:02:05", textOf(activity, R.id.convert_total_time));

        byte[] output = Files.readAllBytes(copyOf("audio/AGC.wav").toPath());
        ByteBuffer in = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFFWAVE", new String(output, 0, 4) + new String(output, 8, 4));
        // A RIFF size field counts everything after its first 8 bytes, and the data size at offset
        // 40 counts everything after the 44-byte header.
        assertEquals(output.length - 8, out.getInt(4));
        assertEquals(output.length - 44, out.getInt(40));
        // Same format: PCM, channels, sample rate, byte rate, block align, bits.
        assertArrayEquals(Arrays.copyOfRange(input, 20, 36), Arrays.copyOfRange(output, 20, 36));
        // AGC raised the quiet first second (the header is fed too: input sample i is output i + 22).
        double inRms = rms(in, 44, 16000), outRms = rms(out, 88, 16000);
        // The message carries both levels, so a failure shows how far apart they were.
        assertTrue(inRms + " -> " + outRms, outRms > 2 * inRms);
    }

    /** J10: saving adds both files to the Music collection the message names; nothing loaded does nothing. */
    @Test
    public void saveStoresBothFilesInTheMusicCollection() throws IOException {
        // The shadow resolver hands out rows 1 and 2 on the first two inserts, so each registered
        // stream collects the bytes written to one saved file.
        MainActivity activity = openPage(2);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream[] stored = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        for (int i = 0; i < 2; i++) {
            // The host's MediaStore: the rows it hands out and what they receive.
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(i + 1)), stored[i]);
        }
        // No pair is loaded yet, so save must neither show a dialog nor insert anything.
        activity.findViewById(R.id.actionbar_end_button).performClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(resolver.getInsertStatements().isEmpty());

        // Row 2 is the ANS pair.
        dialogList(activity).getChildAt(2).performClick();
        idle();
        activity.findViewById(R.id.actionbar_end_button).performClick();
        idle();
        // Line one of the message is the success text and line two is a path; the folder name at
        // its end is what each row stores as its relative path.
        String[] message = alertMessage().split("\n");
        assertEquals(activity.getString(R.string.audio_save_success), message[0]);
        String[] names = {"ans_origin.wav", "ans_convert.wav"};
        for (int i = 0; i < 2; i++) {
            ContentValues row = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(new File(message[1]).getName(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(names[i], row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Each stored file must be byte for byte the asset it was loaded from.
            assertArrayEquals(assetBytes("audio/" + names[i]), stored[i].toByteArray());
        }
    }

    @Test
    public void pcmToWavWritesTheHeaderForMonoAndStereo() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Both passes write the same file names, so the second pass overwrites the first.
        for (int channels = 1; channels <= 2; channels++) {
            File pcm = new File(dir, "a.pcm");
            File wav = new File(dir, "a.wav");
            // 1000 zero bytes make 500 mono samples or 250 stereo frames; only the header depends
            // on the channel count.
            Files.write(pcm.toPath(), new byte[1000]);
            PcmToWavHelper.pcmToWav(pcm.getPath(), wav.getPath(), true, 44100, channels,
                    android.media.AudioFormat.ENCODING_PCM_16BIT);
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // With the flag set to true, the PCM source is gone after the conversion.
            assertFalse(pcm.exists());
            assertEquals(1044, b.capacity());
            // 1044 bytes in total minus the 8 bytes of "RIFF" and the size field leaves 1036.
            assertEquals(1036, b.getInt(4));
            assertEquals(1, b.getShort(20));
            assertEquals(channels, b.getShort(22));
            assertEquals(44100, b.getInt(24));
            // Byte rate is rate × 2 bytes × channels: 88200 for mono and 176400 for stereo. Block
            // align is 2 or 4.
            assertEquals(44100 * 2 * channels, b.getInt(28));
            assertEquals(2 * channels, b.getShort(32));
            assertEquals(16, b.getShort(34));
            assertEquals(1000, b.getInt(40));
        }
    }

    @Test
    public void configErrorStopsProcessingWithTheErrorDialog() throws IOException {
        MainActivity activity = openPage(2);
        // A track reporting 12345 Hz must end the run in the error dialog with code -1001 and
        // never write AGC.wav.
        pickAndProcess(activity, new ByteArrayInputStream(assetBytes("audio/agc_origin.wav")), 12345);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = alertMessage();
        assertTrue(message, message.contains("error code=-1001"));
        assertFalse(copyOf("audio/AGC.wav").exists());
    }

    /** A missing processed file is reported; the kept original still plays once the report is cancelled. */
    @Test
    public void missingProcessedFileIsReportedAndTheOriginalStillPlays() throws IOException {
        // The permission is granted up front, so opening the page shows no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = openPage(2);
        // The AGC pair is loaded first, so the page holds an original before the picker is opened.
        dialogList(activity).getChildAt(1).performClick();
        idle();
        activity.findViewById(R.id.btn_choose_audio).performClick();
        idle();
        Uri uri = Uri.parse("content://picker/in.wav");
        // The 16 registered bytes only need to be readable; the real original is written below.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[16]));
        pickLocal(activity, uri);

        // The origin path points at a real file, while AGC.wav is never written in this test, so
        // only the processed path is invalid.
        File origin = new File(activity.getCacheDir(), "in.wav");
        Files.write(origin.toPath(), assetBytes("audio/agc_origin.wav"));
        Bundle result = new Bundle();
        result.putString("origin_audio_path", origin.getPath());
        result.putString("convert_audio_path", new File(activity.getCacheDir(), "AGC.wav").getPath());
        // The result is set under "requestKey" before going back, so returning hands the page a
        // missing processed path.
        activity.getSupportFragmentManager().setFragmentResult("requestKey", result);
        pressBack(activity);
        assertTrue(alertMessage(), alertMessage().startsWith(activity.getString(R.string.invalid_file_path)));
        // Cancelling the report must keep the original loaded, and the play press below checks
        // that it did.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();

        activity.findViewById(R.id.btn_origin_audio_play).performClick();
        assertIcon(activity, R.id.btn_origin_audio_play, R.drawable.pause_circle);
    }

    /** A run that ends after its activity was recreated (a system setting changed) tells nobody and crashes nothing. */
    @Test
    public void runEndingAfterTheActivityWasRecreatedReportsNothing() throws Exception {
        // A controller is kept instead of calling openPage, so the test can recreate the activity
        // partway through the run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        cards(controller.get().findViewById(R.id.content)).get(2).performClick();
        idle();
        CountDownLatch recreated = new CountDownLatch(1);
        // Every read waits for the latch, which holds the worker inside the run until after the
        // recreate.
        pickAndProcess(controller.get(), new FilterInputStream(new ByteArrayInputStream(assetBytes("audio/agc_origin.wav"))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    recreated.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.read(b, off, len);
            }
        }, 16000);
        // The worker is found by a class name on its stack, and its handler records any exception
        // it throws instead of losing it.
        waitUntil(() -> workerOf("MPASettingsFragment") != null);
        Thread worker = workerOf("MPASettingsFragment");
        List<Throwable> crashes = new ArrayList<>();
        worker.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));

        // The latch opens only after the recreate, so the run ends while the activity it started
        // from is gone.
        controller.recreate();
        recreated.countDown();
        // The join is bounded at 10 s, so a hung worker fails the assertions instead of blocking
        // the suite.
        worker.join(10000);
        idle();
        // The output is still written, and the empty list shows that nothing crashed. Comparing
        // lists prints any crash when the test fails.
        assertTrue(copyOf("audio/AGC.wav").exists());
        assertEquals(new ArrayList<>(), crashes);
    }

    /** The live thread whose stack passes through the class named name, or null. */
    private static Thread workerOf(String name) {
        // A snapshot of all live threads. A substring match also catches inner and lambda classes,
        // and if several threads match, the first in map order wins.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(entry -> Arrays.stream(entry.getValue()).anyMatch(frame -> frame.getClassName().contains(name)))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** A compressed file whose track gives no duration ends in the decoding error. */
    @Test
    public void compressedFileWithoutDurationEndsInTheDecodingError() {
        MainActivity activity = openPage(2);
        Uri uri = Uri.parse("content://picker/in.m4a");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[16]));
        // MediaFormat.createAudioFormat sets no duration key, so the track reports no duration.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copyOf("audio/in.m4a").getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1), new byte[0]);
        pickLocal(activity, uri);
        activity.findViewById(R.id.btn_audio_process).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The decoding error text is the only outcome checked.
        assertTrue(alertMessage(), alertMessage().startsWith("音频解码过程中发生错误"));
    }

    /** Each captured waveform becomes one bar, as tall as its RMS; all-minimum samples are silence. */
    @Test
    public void capturedWaveformsDrawBarsOfTheirRms() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = openPage(2);
        // Row 0 loads a pair, so the origin player has a visualizer to read.
        dialogList(activity).getChildAt(0).performClick();
        idle();
        activity.findViewById(R.id.btn_origin_audio_play).performClick();
        Fragment page = currentPage(activity);
        // The visualizer is private to MPAFragment, so reflection reads it after play has created
        // it.
        java.lang.reflect.Field field = MPAFragment.class.getDeclaredField("mOriginAudioVisualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = shadowOf((Visualizer) field.get(page));
        // The 64 capture comes first and the minimum second. Each capture fills every waveform
        // byte with one level and should add one bar.
        for (byte level : new byte[]{64, Byte.MIN_VALUE}) {
            visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    // Visualizer waveforms are unsigned 8-bit with 128 as zero, so Byte.MIN_VALUE,
                    // read as 128, is silence.
                    Arrays.fill(waveform, level);
                    return Visualizer.SUCCESS;
                }
            });
            visualizer.triggerDataCapture();
        }
        idle();

        View wave = activity.findViewById(R.id.originSoundWaveView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888));
        wave.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        // Two captures give exactly two lines.
        assertEquals(2, drawn.getLinePaintHistoryCount());
        float middle = wave.getHeight() / 2f;
        ShadowCanvas.LinePaintHistoryEvent silence = drawn.getDrawnLine(0);
        ShadowCanvas.LinePaintHistoryEvent rms64 = drawn.getDrawnLine(1);
        // Silence still draws a 2-pixel bar, while the 64 level reaches half the view's height.
        assertEquals(2f, silence.stopY - silence.startY, 0.01f);
        assertEquals(middle, rms64.stopY - rms64.startY, 0.01f);
        assertTrue(rms64.startX < silence.startX);
    }

    /** "Use local audio", the picker returns a WAV (the host's part: its stream and format), process. */
    private static void pickAndProcess(MainActivity activity, InputStream wav, int sampleRate) {
        Uri uri = Uri.parse("content://picker/in.wav");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, wav);
        // The page's copy of the picked file lands at this path, so the mono track is keyed to it
        // and reports the requested sample rate.
        String copy = copyOf("audio/in.wav").getAbsolutePath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy),
                MediaFormat.createAudioFormat("audio/raw", sampleRate, 1), new byte[0]);

        // The picker must have been asked for any audio type.
        assertEquals("audio/*", pickLocal(activity, uri).getType());
        activity.findViewById(R.id.btn_audio_process).performClick();
    }

    private static void assertIcon(MainActivity activity, int id, int drawable) {
        // Compares the resource the button's background was created from, which is how the play
        // and pause icons are told apart.
        assertEquals(drawable, shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
    }

    /**
     * Reads count 16-bit samples starting at byte offset from. The caller sets little-endian
     * order, and absolute reads leave the position alone. Each square is at most 2^30 and fits in
     * an int, and count 0 gives NaN.
     */
    private static double rms(ByteBuffer b, int from, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            short s = b.getShort(from + 2 * i);
            sum += s * s;
        }
        return Math.sqrt(sum / count);
    }
}
