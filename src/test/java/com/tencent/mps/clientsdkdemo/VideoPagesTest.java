/*
 * Robolectric tests for the video enhancement and transcoding pages. Picking a built-in pair
 * copies its assets byte for byte and shows titles, resolutions or bitrates from shadow metadata.
 * Saving exports the chosen file into the Movies collection, or asks for a video when none is
 * chosen. Replacing the video changes what the next export writes. Other tests cover
 * FileUtils.copyFileToSdcard for asset paths, unknown assets and content URIs, and how reset and
 * back behave with and without a video. Metadata is registered on the copy paths before pick,
 * because the pages read it when the copies open.
 */
package com.tencent.mps.clientsdkdemo;

import static com.tencent.mps.clientsdkdemo.AppTestSupport.CLIP;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.alertMessage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.assetBytes;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.copyOf;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.currentPage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.dialogList;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.idle;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.openPage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.pressBack;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.selectionDialog;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.textOf;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mps.clientsdkdemo.utils.FileUtils;
import com.tencent.mps.clientsdkdemo.utils.ThreadUtil;
import com.tencent.mps.clientsdkdemo.view.common.FileExportDialogFragment;
import com.tencent.mps.clientsdkdemo.view.common.FileSelectionDialogFragment;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.MainFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.TIEFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.TIESettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoPagesTest {
    /**
     * The application context gives the content resolver whose shadow records the exports and
     * supplies the picked bytes.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    /** J3: the dialog lists the built-in titles; a pick copies the three files and compares two. */
    @Test
    public void tiePagePicksABuiltInPairAndComparesIt() throws IOException {
        // Page 0 opens with the file selection dialog already showing.
        MainActivity activity = openPage(0);
        FileSelectionDialogFragment dialog = selectionDialog(activity);
        assertTrue(dialog.getDialog().isShowing());
        RecyclerView list = dialogList(activity);
        // The three built-in titles must appear in this order and be the only rows.
        int[] titles = {R.string.video_case_girl_360p, R.string.video_case_movie_vertical, R.string.video_case_game};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), textOf(list.getChildAt(i), R.id.text));
        }
        assertEquals(activity.getString(R.string.use_local_video), textOf(dialog.requireView(), R.id.selectFileButton));

        // Metadata is registered on the copies' paths before the pick, because the page reads it
        // once the copies are open.
        registerVideo("video/sr/girl_normal.mp4", "640", "360", "92770");
        registerVideo("video/sr/girl_sr.mp4", "1280", "720", "166813");
        pick(activity, 0);

        // All three assets are copied, including girl.mp4, even though only the normal and
        // enhanced files are compared.
        for (String asset : new String[]{"video/sr/girl.mp4", "video/sr/girl_normal.mp4", "video/sr/girl_sr.mp4"}) {
            assertArrayEquals(asset, assetBytes(asset), Files.readAllBytes(copyOf(asset).toPath()));
        }
        // The left title is the first algorithm name and the right title is the seventh.
        String[] algorithms = activity.getResources().getStringArray(R.array.video_algorithm);
        assertEquals(algorithms[0], textOf(activity, R.id.left_video));
        assertEquals(algorithms[6], textOf(activity, R.id.right_video));
        assertEquals("640x360", textOf(activity, R.id.left_video_resolution));
        assertEquals("1280x720", textOf(activity, R.id.right_video_resolution));
        // The enhancement page hides bitrates and shows resolutions only.
        assertEquals(View.GONE, activity.findViewById(R.id.left_video_bitrate).getVisibility());
        assertFalse(dialog.isAdded());

        // The player shows the drag icon and line once both files are open.
        waitUntil(() -> activity.findViewById(R.id.drag_cmp_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drag_cmp_line).getVisibility());
        // Full screen asks for landscape.
        activity.findViewById(R.id.full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    /** J5: the transcoding page titles the pair and shows both bitrates. */
    @Test
    public void tscPageShowsTitlesAndBitrates() {
        MainActivity activity = openPage(1);
        // The transcoding pair registers the same resolution with different bitrates, which are
        // then shown in Mbps with two decimals.
        registerVideo("video/tsc/production_line.mp4", "640", "360", "167138");
        registerVideo("video/tsc/production_line_transcode.mp4", "640", "360", "52050");
        pick(activity, 0);

        assertEquals(activity.getString(R.string.original_video), textOf(activity, R.id.left_video));
        assertEquals(activity.getString(R.string.transcoded_video), textOf(activity, R.id.right_video));
        assertEquals("0.16Mbps", textOf(activity, R.id.left_video_bitrate));
        assertEquals("0.05Mbps", textOf(activity, R.id.right_video_bitrate));
        // The transcoded side's bitrate uses its own colour.
        assertEquals(activity.getColor(R.color.after_transcode_bitrate),
                ((TextView) activity.findViewById(R.id.right_video_bitrate)).getCurrentTextColor());
    }

    /**
     * J7: the save button exports the chosen file to the Movies collection; with no video, a hint.
     * After the video is replaced, the next export has the new one.
     */
    @Test
    public void saveButtonExportsTheChosenFileOrAsksForAVideo() throws IOException {
        MainActivity activity = openPage(1);
        // With no video chosen, save shows the choose-a-video hint instead of the export dialog.
        activity.findViewById(R.id.actionbar_end_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.video_choose_hint), alertMessage());

        pick(activity, 0);
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(mApp.getContentResolver());
        // Under the shadow resolver the first insert into the Movies collection is expected to
        // return id 1, so the exported bytes go into exported.
        resolver.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), exported);

        activity.findViewById(R.id.actionbar_end_button).performClick();
        idle();
        FileExportDialogFragment export = (FileExportDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FileExportDialog");
        ((CheckBox) export.requireView().findViewById(R.id.export_left_file)).setChecked(false);
        export.requireView().findViewById(R.id.exportFileButton).performClick();
        String success = activity.getString(R.string.export_file_success, Environment.DIRECTORY_MOVIES);
        waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));

        // Exactly one row is inserted; it is named after the transcoded file and holds that
        // asset's bytes.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals("production_line_transcode.mp4", resolver.getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertArrayEquals(assetBytes("video/tsc/production_line_transcode.mp4"), exported.toByteArray());

        activity.findViewById(R.id.replace_video).performClick();
        idle();
        // Row 1 replaces the pair, and copying the new files runs on the shared worker.
        dialogList(activity).getChildAt(1).performClick();
        // The shared worker runs tasks in order: once a later task has delivered, the copy has too.
        boolean[] copied = {false};
        // A trivial task posted behind the copy acts as a barrier.
        new ThreadUtil().executeAsyncTaskWithResult(() -> true, result -> copied[0] = result);
        waitUntil(() -> copied[0]);
        exported.reset();
        // The stream is reset and registered for the second insert, id 2.
        resolver.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/2"), exported);
        activity.findViewById(R.id.actionbar_end_button).performClick();
        idle();
        export = (FileExportDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FileExportDialog");
        ((CheckBox) export.requireView().findViewById(R.id.export_left_file)).setChecked(false);
        export.requireView().findViewById(R.id.exportFileButton).performClick();
        waitUntil(() -> resolver.getInsertStatements().size() == 2);
        // The second export names the new pair's transcoded file.
        assertEquals("game_normal_transcode.mp4", resolver.getInsertStatements().get(1)
                .getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
    }

    @Test
    public void copyFileToSdcardTakesAnAssetPathOrAUri() throws IOException {
        String asset = "video/sr/game.mp4";
        // An asset path returns the absolute path of its copy, and the copy's bytes equal the
        // asset's.
        assertEquals(copyOf(asset).getAbsolutePath(), FileUtils.copyFileToSdcard(mApp, asset));
        assertArrayEquals(assetBytes(asset), Files.readAllBytes(copyOf(asset).toPath()));
        // An asset that does not exist gives null rather than a path.
        assertNull(FileUtils.copyFileToSdcard(mApp, "video/sr/missing.mp4"));

        byte[] picked = {1, 2, 3, 4};
        // For a content URI the bytes come from the resolver, and the copy is named after the
        // URI's last segment, clip.mp4.
        shadowOf(mApp.getContentResolver()).registerInputStream(CLIP, new ByteArrayInputStream(picked));
        String path = FileUtils.copyFileToSdcard(mApp, CLIP.toString());
        assertEquals(copyOf("clip.mp4").getAbsolutePath(), path);
        assertArrayEquals(picked, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void withoutAVideoResetAsksForOneAndBackLeavesThePage() {
        MainActivity activity = openPage(0);
        // With no video, reset shows the hint instead of opening settings.
        activity.findViewById(R.id.reset_params).performClick();
        idle();
        assertEquals(activity.getString(R.string.video_choose_hint), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Back then leaves the page for the main list.
        pressBack(activity);
        assertTrue(currentPage(activity) instanceof MainFragment);
    }

    @Test
    public void withAVideoBackKeepsThePageAndResetOpensSettingsForTheSource() {
        MainActivity activity = openPage(0);
        pick(activity, 0);
        activity.findViewById(R.id.replace_video).performClick();
        idle();
        assertTrue(selectionDialog(activity).getDialog().isShowing());

        // With a video playing, back closes only the selection dialog and keeps the page.
        pressBack(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FileSelectionDialog"));
        assertTrue(currentPage(activity) instanceof TIEFragment);

        activity.findViewById(R.id.reset_params).performClick();
        idle();
        Fragment page = currentPage(activity);
        assertTrue(page instanceof TIESettingsFragment);
        // Settings receive the path of the source copy, girl.mp4, not of either compared file.
        assertEquals(copyOf("video/sr/girl.mp4").getAbsolutePath(),
                page.requireArguments().getString(VideoPlayerFragment.ARG_VIDEO_URI));

        // Back from settings, the page plays in the player it had.
        pressBack(activity);
        TIEFragment tie = (TIEFragment) currentPage(activity);
        // Back from settings reuses the existing player, so exactly one child fragment remains.
        assertEquals(1, tie.getChildFragmentManager().getFragments().size());
    }

    /** Taps a row of the selection dialog and waits until the copies are playing. */
    private static void pick(MainActivity activity, int row) {
        dialogList(activity).getChildAt(row).performClick();
        // The left title is filled only once the copies are open, so an empty title means the pick
        // is still in progress.
        waitUntil(() -> textOf(activity, R.id.left_video).length() > 0);
    }

    /** The host's part: what the device's retriever would read from the copied file. */
    private static void registerVideo(String asset, String width, String height, String bitrate) {
        // The key is the copy's absolute path, because that is the path the page hands to the
        // retriever.
        String path = copyOf(asset).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate);
    }
}
