package com.tencent.mps.clientsdkdemo;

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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mps.clientsdkdemo.tsc.VideoTransCoder;
import com.tencent.mps.clientsdkdemo.view.fragments.TSCSettingsFragment;
import com.tencent.mps.clientsdkdemo.view.preference.EditTextPreference;
import com.tencent.mps.clientsdkdemo.view.preference.ListPreference;
import com.tencent.mps.clientsdkdemo.view.widget.Card;
import com.tencent.mps.clientsdkdemo.view.widget.OnProgressDialogListener;
import com.tencent.mps.tsc_media.TscTranscode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {

    /** J6: a picked video opens the settings with its name; transcoding shows progress, then the refusal. */
    @Test
    public void pickedVideoOpensSettingsAndTranscodingEndsInTheLicenceRefusal() {
        MainActivity activity = openSettings();
        TSCSettingsFragment page = (TSCSettingsFragment) currentPage(activity);
        assertEquals("clip.mp4", textOf(page.requireView(), R.id.choose_file_text));

        View button = page.requireView().findViewById(R.id.process_video);
        button.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.progress_message) != null).findFirst().get();
        assertEquals(activity.getString(R.string.transcoding), textOf(progress.getWindow().getDecorView(), R.id.message));
        assertEquals("0%", textOf(progress.getWindow().getDecorView(), R.id.progress_message));
        assertFalse(progress.isShowing());
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(error, error.contains("licence verification failed"));
        assertSame(page, currentPage(activity));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** J11: each input type accepts and refuses as its dialog says; a list row is stored and closes. */
    @Test
    public void settingDialogsCheckInputByTypeAndStoreListRows() {
        MainActivity activity = openSettings();
        TSCSettingsFragment page = (TSCSettingsFragment) currentPage(activity);

        edit(activity, page, R.string.pref_key_bitrate, "2G", false);
        assertEquals(activity.getString(R.string.transcode_bitrate_input_hint), ShadowToast.getTextOfLatestToast());
        edit(activity, page, R.string.pref_key_bitrate, "1.5M", true);
        edit(activity, page, R.string.pref_key_fps, "121", false);
        edit(activity, page, R.string.pref_key_fps, "2.5", false);
        edit(activity, page, R.string.pref_key_fps, "120", true);
        edit(activity, page, R.string.pref_key_max_width_height, "any text", true);
        edit(activity, page, R.string.pref_key_ext_params, "profile", false);
        edit(activity, page, R.string.pref_key_ext_params, "profile=high,level=4.1", true);

        String codecKey = activity.getString(R.string.pref_key_codec_type);
        tapRow(page, codecKey);
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ListPreferenceDialogFragmentCompat");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) list.requireDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.h265), ((ListPreference) page.findPreference(codecKey)).getValue());
        assertEquals(activity.getString(R.string.h265), prefs(activity).getString(codecKey, null));

        String hwDecKey = activity.getString(R.string.pref_key_hw_dec);
        tapRow(page, hwDecKey);
        assertFalse(prefs(activity).getBoolean(hwDecKey, true));
        ImageView icon = row(page, hwDecKey).findViewById(R.id.checkbox_icon);
        assertEquals(R.drawable.icon_radio_unchecked, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void invalidBitrateOrMaxWidthHeightIsNamedBeforeAnyTranscoding() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicInteger shown = new AtomicInteger();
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
        for (Object[] c : cases) {
            prefs(activity).edit()
                    .putString(activity.getString(R.string.pref_key_bitrate), (String) c[0])
                    .putString(activity.getString(R.string.pref_key_max_width_height), (String) c[1])
                    .commit();
            new VideoTransCoder(activity, info -> fail("transcoded"), progress, "/no/such/video.mp4").processVideo();
            idle();
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString((Integer) c[2]), shadowOf(error).getMessage().toString());
            error.dismiss();
        }
        assertEquals(0, shown.get());
    }

    @Test
    public void aFailedHardwareRunIsRetriedOnceInSoftware() throws IOException {
        File input = File.createTempFile("input", ".mp4");
        for (boolean hardware : new boolean[]{true, false}) {
            TscTranscode transcoder = new TscTranscode();
            transcoder.create();
            transcoder.setHardwareAccelerated(hardware, false);
            // The engine reports progress once at the start of each run.
            AtomicInteger runs = new AtomicInteger();
            transcoder.setProgressCb(p -> runs.incrementAndGet());
            try {
                transcoder.transcode(input.getPath(), input.getPath() + ".out.mp4");
                fail("the licence check passed");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("licence"));
            }
            assertEquals(hardware ? 2 : 1, runs.get());
            transcoder.release();
        }
    }

    /** Main page → transcoding card → "use local video" → the picker's result. */
    private MainActivity openSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        findCard(activity.findViewById(R.id.content), new int[]{1}).performClick();
        idle();

        // The host's part: the picked document and what the retriever reads from its copy.
        Uri uri = Uri.parse("content://com.example.documents/document/clip.mp4");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        String copy = new File(activity.getExternalFilesDir(null), "clip.mp4").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");

        Fragment selection = activity.getSupportFragmentManager().findFragmentByTag("FileSelectionDialog");
        selection.requireView().findViewById(R.id.selectFileButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitUntil(() -> currentPage(activity) instanceof TSCSettingsFragment);
        idle();
        return activity;
    }

    /** Types input into a row's dialog and presses OK. */
    private static void edit(MainActivity activity, TSCSettingsFragment page, int keyRes, String input, boolean valid) {
        String key = activity.getString(keyRes);
        EditTextPreference preference = page.findPreference(key);
        String before = preference.getText();
        tapRow(page, key);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("EditTextPreference")).requireDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(input);
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        assertEquals(input, valid, !dialog.isShowing());
        assertEquals(input, valid ? input : before, preference.getText());
        if (valid) {
            assertEquals(input, prefs(activity).getString(key, null));
        } else {
            assertNotEquals(input, prefs(activity).getString(key, null));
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
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static SharedPreferences prefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static Fragment currentPage(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The index-th Card under view, counting down index[0]. */
    private static Card findCard(View view, int[] index) {
        if (view instanceof Card) {
            return index[0]-- == 0 ? (Card) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Card card = findCard(((ViewGroup) view).getChildAt(i), index);
                if (card != null) {
                    return card;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for worker threads, running what they post to the main thread. */
    private static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
