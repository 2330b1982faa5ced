package com.tencent.mps.clientsdkdemo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the start command: boots the app in Robolectric as Android would (the manifest's
 * application, then the launcher activity), prints the visible texts of each screen and saves it as a PNG
 * under target/screens/. Taps are given as -Dtaps="text1;text2;back": each names a visible text, content
 * description or view id name; "back" presses the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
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
        for (String tap : taps.split(";")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            if (tap.trim().equals("back")) {
                // The back key goes to the top window, as on a device: a shown dialog first.
                List<View> roots = roots();
                View top = roots.get(roots.size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                View target = find(tap.trim());
                if (target == null) {
                    System.out.println("== no visible \"" + tap.trim() + "\"");
                    continue;
                }
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
            }
            settle();
            show(screen++, tap.trim());
            if (activity.isFinishing()) {
                System.out.println("== the activity finished");
                break;
            }
        }
    }

    /**
     * Robolectric's media stand-ins know only the media registered with them: each built-in clip is
     * registered under the path the app copies it to, and an audio clip also as the asset file descriptor
     * the app plays it from (told apart by its offset in the apk), with the size and length its own
     * header gives.
     */
    private static void registerMedia(Context context) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String dir : new String[] {"video/sr", "video/tsc", "audio"}) {
            for (String name : context.getAssets().list(dir)) {
                byte[] data;
                try (InputStream in = context.getAssets().open(dir + "/" + name)) {
                    data = in.readAllBytes();
                }
                String path = new File(context.getExternalFilesDir(null), dir + "/" + name).getPath();
                long durationMs;
                if (name.endsWith(".wav")) {
                    ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    durationMs = (wav.getInt(indexOf(data, "data") + 4) & 0xffffffffL) * 1000 / wav.getInt(28);
                } else {
                    // MP4 boxes of version 0: mvhd's time scale and duration, tkhd's 16.16 width and height.
                    ByteBuffer mp4 = ByteBuffer.wrap(data);
                    int mvhd = indexOf(data, "mvhd");
                    int tkhd = indexOf(data, "tkhd");
                    durationMs = mp4.getInt(mvhd + 20) * 1000L / mp4.getInt(mvhd + 16);
                    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                            String.valueOf(mp4.getInt(tkhd + 80) >> 16));
                    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                            String.valueOf(mp4.getInt(tkhd + 84) >> 16));
                    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE,
                            String.valueOf(data.length * 8000L / durationMs));
                }
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(durationMs));
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) durationMs, 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
                try (AssetFileDescriptor asset = context.getAssets().openFd(dir + "/" + name)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()), info);
                }
            }
        }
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
            View found = find(roots.get(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String label) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(view.getContentDescription()))
                || view.getId() > 0 && label.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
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
        File dir = new File("target/screens");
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
