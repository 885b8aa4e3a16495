/*
 * Makes an existing file on disk known to the device's media library and reports the outcome
 * through CallBack, with 200 and the path on success or 500 and a message on failure. scanMedia
 * chooses a route from the file extension and the Android version. On Android Q and later, images
 * and videos are inserted directly into MediaStore. Other files, older versions and failed inserts
 * go to scanMediaDefault, which asks MediaScannerConnection to scan the path and also sends the
 * older scan broadcast. getFileType and getMimeType feed both routes from the file name alone.
 */
package com.beltavex.custom.preview;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;

public class MediaScanner {
    private static final String TAG = "notifyAlbum-scanMedia";

    /**
     * A missing file is reported as 500 without touching MediaStore. callBack may be null, in
     * which case results are only logged.
     */
    public static void scanMedia(Context context, File file, CallBack callBack) {
        if (!file.exists()) {
            Log.e(TAG, "file not:" + file.getAbsolutePath());
            if (callBack != null) {
                callBack.onResult(500, "file not exists");
            }
            return;
        }
        // 0 selects the image route and 1 the video route. 2 covers any other extension or none at
        // all, and on Q and later it falls through to scanMediaDefault.
        int fileType = getFileType(file.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 适配Android Q版本
            ContentValues values = new ContentValues();
            if (fileType == 0) {
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(file));
                // The row is inserted as pending and set to not pending only after the updates
                // below, so the library lists it only once all columns are written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // If the insert on the generic external volume returns null, it is retried once on
                // the named "external_primary" volume before falling back.
                if (uri == null) {
                    Log.e(TAG, "image >= Android Q file uri is null 1");
                    Uri external = MediaStore.Images.Media.getContentUri("external_primary");
                    uri = context.getContentResolver().insert(external, values);
                }
                if (uri == null) {
                    Log.e(TAG, "image >= Android Q file uri is null 2");
                    // Both inserts failed, so the scanner route is used instead, and its callback
                    // then reports the outcome.
                    scanMediaDefault(context, file, callBack);
                    return;
                }
                try {
                    // The same columns are written again, still pending, and a second update then
                    // sets only IS_PENDING to 0. An exception from either update is reported as
                    // 500 with the exception message.
                    context.getContentResolver().update(uri, values, null, null);
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    context.getContentResolver().update(uri, values, null, null);
                    Log.e(TAG, "image >= Android Q file :" + file.getAbsolutePath());
                    if (callBack != null) {
                        callBack.onResult(200, file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "image >= Android Q file error:" + e.getMessage());
                    if (callBack != null) {
                        callBack.onResult(500, e.getMessage());
                    }
                }
            } else if (fileType == 1) {
                // Same sequence as the image branch, but against the video tables.
                values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, getMimeType(file));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    Log.e(TAG, "video >= Android Q file uri is null 1");
                    Uri external = MediaStore.Video.Media.getContentUri("external_primary");
                    uri = context.getContentResolver().insert(external, values);
                }
                if (uri == null) {
                    Log.e(TAG, "video >= Android Q file uri is null 2");
                    scanMediaDefault(context, file, callBack);
                    return;
                }
                try {
                    context.getContentResolver().update(uri, values, null, null);
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    context.getContentResolver().update(uri, values, null, null);
                    Log.e(TAG, "video >= Android Q file :" + file.getAbsolutePath());
                    if (callBack != null) {
                        callBack.onResult(200, file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "video >= Android Q file error:" + e.getMessage());
                    if (callBack != null) {
                        callBack.onResult(500, e.getMessage());
                    }
                }
            } else {
                scanMediaDefault(context, file, callBack);
            }
        } else {
            scanMediaDefault(context, file, callBack);
        }
    }

    /**
     * The callback runs later, when the scanner finishes, and receives the scanned path rather
     * than the File. The broadcast is sent right after the scan is requested, without waiting for
     * it to finish.
     */
    private static void scanMediaDefault(Context context, File file, CallBack callBack) {
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()},
                new String[]{getMimeType(file)},
                (path, uri) -> {
                    Log.e(TAG, "< Android Q file :" + path);
                    if (callBack != null) {
                        callBack.onResult(200, path);
                    }
                });
        scanMediaDefaultAll(context, file);
    }

    private static void scanMediaDefaultAll(Context mContext, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Sends the older file-scan broadcast with a file URI, as a second notification for the
        // same path.
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri uri = Uri.fromFile(file);
        scanIntent.setData(uri);
        mContext.sendBroadcast(scanIntent);
    }

    private static String getMimeType(File file) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = fileNameMap.getContentTypeFor(file.getName());
        return type == null ? "image/*" : type;
    }

    /**
     * Matching ignores case. For example, "clip.MP4" yields "MP4", which is lowercased to "mp4"
     * and gives 1.
     */
    private static int getFileType(String filePath) {
        String extension = getFileExtension(filePath);
        if (extension != null) {
            switch (extension.toLowerCase()) {
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                case "bmp":
                    return 0;
                case "mp4":
                case "avi":
                case "mkv":
                case "wmv":
                case "mov":
                case "3gp":
                    return 1;
                default:
                    return 2;
            }
        }
        return 2;
    }

    /**
     * Returns the text after the last dot of the whole path. It returns null when there is no dot
     * or the only dot is the first character; for example, ".nomedia" gives null.
     */
    private static String getFileExtension(String path) {
        int lastDotIndex = path.lastIndexOf('.');
        if (lastDotIndex > 0) {
            return path.substring(lastDotIndex + 1);
        }
        return null;
    }

    /**
     * code is 200 with the path as msg on success, or 500 with an error text.
     */
    public interface CallBack {
        void onResult(int code, String msg);
    }
}
