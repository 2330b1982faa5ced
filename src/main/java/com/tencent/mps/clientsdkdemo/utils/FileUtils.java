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
        Uri uri = Uri.parse(file);
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return copyToExternalDir(context, uri, getFileName(context, uri));
        }
        return copyToExternalDir(context, null, file);
    }

    /**
     * Copies the asset assetDir + name (assetDir ends with '/', e.g. "audio/") to the same relative
     * path in the external files directory, creating that folder.
     *
     * @return the path of the copy, or null when the copy failed
     */
    public static String copyAssetsFileToSDCard(Context context, String assetDir, String name) {
        return copyToExternalDir(context, null, assetDir + name);
    }

    /**
     * Copies a picked document into the audio/ folder of the external files directory (created
     * here), where the audio pages read and write their files.
     *
     * @return the path of the copy, or null when the copy failed
     */
    public static String copyFileFromUriToExternalDir(Context context, Uri uri) {
        return copyToExternalDir(context, uri, "audio" + File.separator + getFileName(context, uri));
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
        return saveToMediaStore(context, filePath, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/x-wav",
                Environment.DIRECTORY_MUSIC);
    }

    /**
     * Adds a copy of the file to a MediaStore collection, in the shared folder dirName (such as
     * Environment.DIRECTORY_MOVIES) and named as the file is. Before Android 10 the file is
     * written to that folder and then scanned in.
     *
     * @return whether the copy was stored
     */
    public static boolean saveToMediaStore(Context context, String filePath, Uri collection, String mimeType,
            String dirName) {
        if (!isFileValid(filePath)) {
            Log.e(TAG, "saveToMediaStore() no file: " + filePath);
            return false;
        }
        File file = new File(filePath);
        try (InputStream in = new FileInputStream(file)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File dest = new File(Environment.getExternalStoragePublicDirectory(dirName), file.getName());
                dest.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()},
                        new String[]{mimeType}, null);
                return true;
            }
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            // Clearing the pending flag makes the file visible to other apps.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "saveToMediaStore() " + filePath + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the document uri, or the asset at path when uri is null, to path in the external
     * files directory (the internal one when there is no external storage).
     *
     * @return the path of the copy, or null when the copy failed
     */
    private static String copyToExternalDir(Context context, Uri uri, String path) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File dest = new File(dir, path);
        dest.getParentFile().mkdirs();
        try (InputStream in = uri != null ? context.getContentResolver().openInputStream(uri)
                : context.getAssets().open(path);
             OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copy " + (uri != null ? uri : path) + " failed: " + e.getMessage());
            return null;
        }
        return dest.getAbsolutePath();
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
        // A display name may hold separators; only its last part is kept.
        return new File(name).getName();
    }

    /**
     * Copies the rest of in to out.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }
}
