package com.tencent.mps.clientsdkdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mps.clientsdkdemo.view.common.FileSelectionDialogFragment;
import com.tencent.mps.clientsdkdemo.view.widget.Card;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers the app's tests share. */
final class AppTestSupport {
    /** The document a picker returns in the video tests. */
    static final Uri CLIP = Uri.parse("content://com.example.documents/document/clip.mp4");

    private AppTestSupport() {
    }

    /** Runs what is posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for worker threads, running what they post to the main thread. */
    static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Boots MainActivity and taps the card-th card of the main page. */
    static MainActivity openPage(int card) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cards(activity.findViewById(R.id.content)).get(card).performClick();
        idle();
        return activity;
    }

    /** The Cards under view, in layout order. */
    static List<Card> cards(View view) {
        List<Card> cards = new ArrayList<>();
        if (view instanceof Card) {
            cards.add((Card) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards.addAll(cards(((ViewGroup) view).getChildAt(i)));
            }
        }
        return cards;
    }

    /** The page shown in the content frame. */
    static Fragment currentPage(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** A back press goes to a showing dialog first, as on a device. */
    static void pressBack(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                idle();
                return;
            }
        }
        activity.onBackPressed();
        idle();
    }

    /** The text of the TextView id under parent. */
    static String textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView id in activity. */
    static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert dialog. */
    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The progress dialog that has been shown. */
    static Dialog progressDialog() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.progress_message) != null).findFirst().get();
    }

    /** The page's dialog of built-in media. */
    static FileSelectionDialogFragment selectionDialog(MainActivity activity) {
        return (FileSelectionDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FileSelectionDialog");
    }

    /** The list of built-in media in the page's dialog. */
    static RecyclerView dialogList(MainActivity activity) {
        return selectionDialog(activity).requireView().findViewById(R.id.recyclerView);
    }

    /** Taps "use local ..." in the selection dialog; the picker returns uri. Returns the picker's intent. */
    static Intent pickLocal(MainActivity activity, Uri uri) {
        selectionDialog(activity).requireView().findViewById(R.id.selectFileButton).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        idle();
        return picker;
    }

    /** The host's part: the document CLIP and what the retriever reads from its copy; returns that path. */
    static String registerClip(Context context) {
        shadowOf(context.getContentResolver()).registerInputStream(CLIP, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        String copy = copyOf("clip.mp4").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        return copy;
    }

    /** The app's copy of a file under its external files dir. */
    static File copyOf(String path) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
    }

    /** The bytes of an asset. */
    static byte[] assetBytes(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
