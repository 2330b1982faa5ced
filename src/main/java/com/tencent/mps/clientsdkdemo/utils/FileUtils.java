package com.tencent.mps.clientsdkdemo.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: copying bundled assets and picked documents into the app's external files
 * directory, where the players and SDKs read them by path.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies an asset path (such as video/sr/girl.mp4) or a content/file Uri string into the app's
     * external files directory, keeping the asset's relative path or the document's name.
     *
     * @return the path of the copy, or null when the copy failed
     */
    public static String copyFileToSdcard(Context context, String file) {
        if (context == null || TextUtils.isEmpty(file)) {
            return null;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        Uri uri = Uri.parse(file);
        String scheme = uri.getScheme();
        boolean isUri = ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme);
        File dest = new File(dir, isUri ? getFileName(context, uri) : file);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "copyFileToSdcard() mkdirs failed: " + parent);
            return null;
        }
        try (InputStream in = isUri ? context.getContentResolver().openInputStream(uri)
                : context.getAssets().open(file);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) {
                return null;
            }
            copy(in, out);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "copyFileToSdcard() " + file + " failed: " + e.getMessage());
            return null;
        }
        return dest.getAbsolutePath();
    }

    /**
     * Copies the asset assetDir + name (assetDir ends with '/', e.g. "audio/") to the same relative
     * path in the external files directory, creating that folder.
     *
     * @return the path of the copy, or null when the copy failed
     */
    public static String copyAssetsFileToSDCard(Context context, String assetDir, String name) {
        return copyFileToSdcard(context, assetDir + name);
    }

    /**
     * Copies a picked document into the audio/ folder of the external files directory (created
     * here), where the audio pages read and write their files.
     *
     * @return the path of the copy, or null when the copy failed
     */
    public static String copyFileFromUriToExternalDir(Context context, Uri uri) {
        File dest = new File(context.getExternalFilesDir(null), "audio" + File.separator + getFileName(context, uri));
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copyFileFromUriToExternalDir() " + uri + " failed: " + e.getMessage());
            return null;
        }
        return dest.getAbsolutePath();
    }

    /**
     * True for a path naming an existing regular file.
     */
    public static boolean isFileValid(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * Adds a copy of the audio file to the system's music collection (MediaStore), in the shared
     * Music folder and named as the file is.
     *
     * @return whether the copy was stored
     */
    public static boolean saveAudioToAlbum(Context context, String filePath) {
        if (!isFileValid(filePath)) {
            return false;
        }
        File file = new File(filePath);
        try (InputStream in = new FileInputStream(file)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Android 10 the file is written to the Music folder and then scanned in.
                File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                        file.getName());
                dest.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, null);
                return true;
            }
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "saveAudioToAlbum() " + filePath + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The document's display name, or the last segment of the Uri when the provider has none.
     */
    private static String getFileName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "getFileName() query failed: " + e.getMessage());
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "video_" + System.currentTimeMillis() + ".mp4";
        }
        // A display name may hold separators; only its last part is kept.
        return new File(name).getName();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }
}
