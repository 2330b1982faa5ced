package com.tencent.mps.clientsdkdemo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The host's part of the start command: boots the app in Robolectric as Android would (the manifest's
 * application, then the launcher activity), prints the visible texts of each screen and saves it as a PNG
 * under target/screens/. Taps are given as -Dtaps="text1;text2;back": each names a visible text, content
 * description or view id name; "back" presses the back key, "scroll" scrolls the top window's list and
 * "text=..." types into its first text field. -Dpick=FILE is the file that the document picker returns
 * when the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** What the media player plays, by source. */
    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> sMediaInfo = new HashMap<>();
    private static int sToasts;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        registerMedia(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        settle();
        show(0, "start");
        String taps = System.getProperty("taps", "");
        int screen = 1;
        for (String step : taps.split(";")) {
            String tap = step.trim();
            if (tap.isEmpty()) {
                continue;
            }
            if (tap.equals("back")) {
                // The back key goes to the top window, as on a device: a shown dialog first.
                View top = top();
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                boolean scroll = tap.equals("scroll");
                boolean text = tap.startsWith("text=");
                View target = scroll ? first(top(), view -> view.canScrollVertically(1))
                        : text ? first(top(), view -> view instanceof EditText) : find(tap);
                if (target == null) {
                    System.out.println("== no visible " + (scroll ? "list to scroll" : text ? "text field"
                            : "\"" + tap + "\""));
                    continue;
                }
                if (scroll) {
                    target.scrollBy(0, target.getHeight() / 2);
                } else if (text) {
                    ((EditText) target).setText(tap.substring(5));
                } else {
                    tap(target);
                }
            }
            settle();
            answerRequest(activity);
            settle();
            show(screen++, tap);
            if (activity.isFinishing()) {
                System.out.println("== the activity finished");
                break;
            }
        }
    }

    /**
     * Robolectric's media stand-ins know only the media registered with them: each built-in clip is
     * registered under the path the app copies it to, and an audio clip also as the asset file descriptor
     * the app plays it from (told apart by its offset in the apk), with the track the app reads from its copy.
     */
    private static void registerMedia(Context context) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(StartApp::mediaInfo);
        for (String dir : new String[] {"video/sr", "video/tsc", "audio"}) {
            for (String name : context.getAssets().list(dir)) {
                byte[] data;
                try (InputStream in = context.getAssets().open(dir + "/" + name)) {
                    data = in.readAllBytes();
                }
                try (AssetFileDescriptor asset = context.getAssets().openFd(dir + "/" + name)) {
                    register(name, data, dir.equals("audio"),
                            new File(context.getExternalFilesDir(null), dir + "/" + name).getPath(),
                            "asset@" + asset.getStartOffset());
                }
            }
        }
    }

    /**
     * The system's side of a request for a result: the permission dialog allows, and the document picker
     * answers with the file given as -Dpick, registered under the paths the app copies a picked video or
     * audio file to.
     */
    private static void answerRequest(Activity activity) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            // The system's permission dialog, where the user allows what the app asks for.
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(activity.getApplication()).grantPermissions(names);
            System.out.println("== allowed " + String.join(", ", names));
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
            return;
        }
        String pick = System.getProperty("pick", "");
        if (pick.isEmpty()) {
            System.out.println("== the app opened the document picker: give -Dpick=FILE to choose a file");
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        File file = new File(pick).getAbsoluteFile();
        File dir = activity.getExternalFilesDir(null);
        register(file.getName(), Files.readAllBytes(file.toPath()), true, new File(dir, file.getName()).getPath(),
                new File(dir, "audio/" + file.getName()).getPath());
        System.out.println("== picked " + file);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Registers a clip under each source with the size, length and format its own header gives; a picked
     * file and a built-in audio clip also get their track, which the app reads with MediaExtractor.
     */
    private static void register(String name, byte[] data, boolean withTrack, String... sources) {
        long durationMs;
        int width = 0;
        int height = 0;
        MediaFormat track;
        if (name.endsWith(".wav")) {
            ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            durationMs = (wav.getInt(indexOf(data, "data") + 4) & 0xffffffffL) * 1000 / wav.getInt(28);
            track = MediaFormat.createAudioFormat("audio/raw", wav.getInt(24), wav.getShort(22));
        } else {
            // MP4 boxes of version 0: mvhd's time scale and duration, tkhd's 16.16 width and height.
            ByteBuffer mp4 = ByteBuffer.wrap(data);
            int mvhd = indexOf(data, "mvhd");
            int tkhd = indexOf(data, "tkhd");
            durationMs = mp4.getInt(mvhd + 20) * 1000L / mp4.getInt(mvhd + 16);
            width = mp4.getInt(tkhd + 80) >> 16;
            height = mp4.getInt(tkhd + 84) >> 16;
            track = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        }
        for (String source : sources) {
            sMediaInfo.put(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(durationMs));
            if (width > 0) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        String.valueOf(width));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                        String.valueOf(height));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE,
                        String.valueOf(data.length * 8000L / durationMs));
            }
            if (withTrack) {
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), track, data);
            }
        }
    }

    /**
     * Robolectric's media player asks for what it plays when the app sets it: media that the app itself
     * writes (e.g. processed audio) is read then, from the file under the app's storage.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        if (!sMediaInfo.containsKey(source)) {
            File file = find(RuntimeEnvironment.getApplication().getExternalFilesDir(null), source);
            try {
                register(file.getName(), Files.readAllBytes(file.toPath()), false, file.getPath());
            } catch (IOException | RuntimeException e) {
                System.out.println("== no media for " + file + ": " + e);
            }
        }
        return sMediaInfo.get(source);
    }

    private static File find(File dir, DataSource source) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            File found = file.isDirectory() ? find(file, source)
                    : DataSource.toDataSource(file.getPath()).equals(source) ? file : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, String type) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = 0; i + name.length <= data.length; i++) {
            for (int j = 0; j < name.length; j++) {
                if (data[i + j] != name[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new IllegalArgumentException("no " + type + " in a built-in clip");
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A tap on a list row selects that row; elsewhere it clicks the nearest clickable view. */
    private static void tap(View target) {
        for (View row = target; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    private static View top() {
        List<View> roots = roots();
        return roots.get(roots.size() - 1);
    }

    /** The first shown view under view, in layout order, that matches. */
    private static View first(View view, Predicate<View> matches) {
        if (!view.isShown()) {
            return null;
        }
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static View find(String label) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = first(roots.get(i), view -> view instanceof TextView
                    && label.contentEquals(((TextView) view).getText())
                    || label.contentEquals(String.valueOf(view.getContentDescription()))
                    || view.getId() > 0 && label.equals(idName(view)));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void show(int index, String step) throws Exception {
        System.out.println("== screen " + index + " (" + step + ")");
        if (ShadowToast.shownToastCount() > sToasts) {
            sToasts = ShadowToast.shownToastCount();
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
        File dir = new File("target/screens");
        if (index == 0) {
            File[] old = dir.listFiles();
            for (File file : old == null ? new File[0] : old) {
                file.delete();
            }
        }
        dir.mkdirs();
        List<View> roots = roots();
        for (int r = 0; r < roots.size(); r++) {
            View root = roots.get(r);
            printTexts(root, "  ");
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(dir, String.format("screen-%02d-%d.png", index, r));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  [saved " + png.getPath() + "]");
            }
        }
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
