/*
 * Robolectric tests for video transcoding. A picked clip opens the transcoding settings page, and
 * starting a run shows a 0% progress dialog that is hidden when the licence failure alert appears.
 * The settings dialogs accept or refuse input by type, and a list row is stored and closed in one
 * tap. VideoTransCoder reports an invalid bitrate or max width/height before any progress is
 * shown. TscTranscode runs twice when hardware acceleration is on and once when it is off. The
 * helpers open the page, type into a row's dialog, and scroll a row into view so it can be
 * clicked.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mps.clientsdkdemo.tsc.VideoTransCoder;
import com.tencent.mps.clientsdkdemo.view.fragments.TSCSettingsFragment;
import com.tencent.mps.clientsdkdemo.view.preference.EditTextPreference;
import com.tencent.mps.clientsdkdemo.view.preference.ListPreference;
import com.tencent.mps.clientsdkdemo.view.widget.OnProgressDialogListener;
import com.tencent.mps.tsc_media.TscTranscode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {

    /** J6: a picked video opens the settings with its name; transcoding shows progress, then the refusal. */
    @Test
    public void pickedVideoOpensSettingsAndTranscodingEndsInTheLicenceRefusal() {
        // openSettings leaves the settings page current, with the picked clip's metadata
        // registered.
        MainActivity activity = openSettings();
        TSCSettingsFragment page = (TSCSettingsFragment) currentPage(activity);
        assertEquals("clip.mp4", textOf(page.requireView(), R.id.choose_file_text));

        View button = page.requireView().findViewById(R.id.process_video);
        button.performClick();
        // The first alert dialog marks the end of the transcoding attempt.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        Dialog progress = progressDialog();
        assertEquals(activity.getString(R.string.transcoding), textOf(progress.getWindow().getDecorView(), R.id.message));
        // Progress starts at "0%" and the dialog is hidden once the error arrives.
        assertEquals("0%", textOf(progress.getWindow().getDecorView(), R.id.progress_message));
        assertFalse(progress.isShowing());
        String error = alertMessage();
        assertTrue(error, error.contains("licence verification failed"));
        assertSame(page, currentPage(activity));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** J11: each input type accepts and refuses as its dialog says; a list row is stored and closes. */
    @Test
    public void settingDialogsCheckInputByTypeAndStoreListRows() {
        MainActivity activity = openSettings();
        TSCSettingsFragment page = (TSCSettingsFragment) currentPage(activity);

        // "2G" is refused with the bitrate hint as a toast, while "1.5M" is accepted.
        edit(activity, page, R.string.pref_key_bitrate, "2G", false);
        assertEquals(activity.getString(R.string.transcode_bitrate_input_hint), ShadowToast.getTextOfLatestToast());
        edit(activity, page, R.string.pref_key_bitrate, "1.5M", true);
        // 121 and 2.5 are refused and 120 is accepted, so fps must be a whole number no higher
        // than 120.
        edit(activity, page, R.string.pref_key_fps, "121", false);
        edit(activity, page, R.string.pref_key_fps, "2.5", false);
        edit(activity, page, R.string.pref_key_fps, "120", true);
        // Any text passes this dialog; the max width/height value is checked only when processing
        // starts, as the next test shows.
        edit(activity, page, R.string.pref_key_max_width_height, "any text", true);
        // A bare word is refused, while key=value pairs separated by commas are accepted.
        edit(activity, page, R.string.pref_key_ext_params, "profile", false);
        edit(activity, page, R.string.pref_key_ext_params, "profile=high,level=4.1", true);

        String codecKey = activity.getString(R.string.pref_key_codec_type);
        tapRow(page, codecKey);
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ListPreferenceDialogFragmentCompat");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) list.requireDialog();
        // Tapping item 1 stores H.265 and closes the dialog without an OK press.
        shadowOf(dialog.getListView()).performItemClick(1);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.h265), ((ListPreference) page.findPreference(codecKey)).getValue());
        assertEquals(activity.getString(R.string.h265), prefs(activity).getString(codecKey, null));

        String hwDecKey = activity.getString(R.string.pref_key_hw_dec);
        tapRow(page, hwDecKey);
        // The default passed to getBoolean is true, so false here means the tap actually stored
        // false.
        assertFalse(prefs(activity).getBoolean(hwDecKey, true));
        ImageView icon = row(page, hwDecKey).findViewById(R.id.checkbox_icon);
        assertEquals(R.drawable.icon_radio_unchecked, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void invalidBitrateOrMaxWidthHeightIsNamedBeforeAnyTranscoding() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicInteger shown = new AtomicInteger();
        // shown counts onShow calls, so the test can prove progress never appeared.
        OnProgressDialogListener progress = new OnProgressDialogListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onShow() {
                shown.incrementAndGet();
            }
        };
        // {bitrate, max width/height, expected message}
        Object[][] cases = {
                {"", "", R.string.bitrate_invalid},
                {"0k", "", R.string.bitrate_invalid},
                {".5M", "", R.string.bitrate_invalid},
                {"2M", "12.5", R.string.max_width_height_invalid},
                {"2M", "0", R.string.max_width_height_invalid},
        };
        // commit writes synchronously, so VideoTransCoder reads both values for this case.
        for (Object[] c : cases) {
            prefs(activity).edit()
                    .putString(activity.getString(R.string.pref_key_bitrate), (String) c[0])
                    .putString(activity.getString(R.string.pref_key_max_width_height), (String) c[1])
                    .commit();
            // The input path does not exist, but validation fails first; the callback fails the
            // test if a transcode ever completes.
            new VideoTransCoder(activity, info -> fail("transcoded"), progress, "/no/such/video.mp4").processVideo();
            idle();
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString((Integer) c[2]), shadowOf(error).getMessage().toString());
            // Dismissing each error keeps the dialogs from piling up across cases.
            error.dismiss();
        }
        // No case reached the progress dialog, so every rejection happened before transcoding.
        assertEquals(0, shown.get());
    }

    @Test
    public void aFailedHardwareRunIsRetriedOnceInSoftware() throws IOException {
        // An empty input file exists, so the run reaches the licence check.
        File input = new File(RuntimeEnvironment.getApplication().getCacheDir(), "input.mp4");
        input.createNewFile();
        // The same check runs with hardware acceleration on and then off, each with a fresh
        // transcoder.
        for (boolean hardware : new boolean[]{true, false}) {
            TscTranscode transcoder = new TscTranscode();
            transcoder.create();
            transcoder.setHardwareAccelerated(hardware, false);
            // The engine reports progress once at the start of each run.
            AtomicInteger runs = new AtomicInteger();
            // Each run reports progress once at its start, so counting callbacks counts runs.
            transcoder.setProgressCb(p -> runs.incrementAndGet());
            try {
                // A licence failure is raised as a RuntimeException.
                transcoder.transcode(input.getPath(), input.getPath() + ".out.mp4");
                fail("the licence check passed");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("licence"));
            }
            // With hardware on, the failed run is retried once in software, giving 2 runs; without
            // hardware there is no retry, giving 1.
            assertEquals(hardware ? 2 : 1, runs.get());
            transcoder.release();
        }
    }

    /** Main page → transcoding card → "use local video" → the picker's result. */
    private static MainActivity openSettings() {
        // Page 1 is the transcoding card.
        MainActivity activity = openPage(1);
        // The host's part: the picked document and what the retriever reads from its copy.
        registerClip(activity);
        // pickLocal returns the intent the app launched, which must be a document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickLocal(activity, CLIP).getAction());
        waitUntil(() -> currentPage(activity) instanceof TSCSettingsFragment);
        idle();
        return activity;
    }

    /** Types input into a row's dialog and presses OK. */
    private static void edit(MainActivity activity, TSCSettingsFragment page, int keyRes, String input, boolean valid) {
        String key = activity.getString(keyRes);
        EditTextPreference preference = page.findPreference(key);
        // The text before the edit is kept so that a refused input can be shown to leave it
        // unchanged.
        String before = preference.getText();
        tapRow(page, key);
        // The dialog is found by its fragment tag, because it is shown by the fragment manager
        // rather than held by the test.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("EditTextPreference")).requireDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(input);
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        // The input is the assertion message; a valid value closes the dialog and an invalid one
        // keeps it open.
        assertEquals(input, valid, !dialog.isShowing());
        assertEquals(input, valid ? input : before, preference.getText());
        if (valid) {
            assertEquals(input, prefs(activity).getString(key, null));
        } else {
            assertNotEquals(input, prefs(activity).getString(key, null));
            // A refused dialog is dismissed by hand so that the next edit opens a new one under
            // the same tag.
            dialog.dismiss();
            idle();
        }
    }

    private static void tapRow(TSCSettingsFragment page, String key) {
        row(page, key).performClick();
        idle();
    }

    /** The row of the preference under key, scrolled into view. */
    private static View row(TSCSettingsFragment page, String key) {
        RecyclerView list = page.getListView();
        // The preference adapter maps a key to its row position; scrolling first is needed because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static SharedPreferences prefs(Activity activity) {
        // The default shared preferences are the store the settings screen writes to and
        // VideoTransCoder reads from.
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }
}
