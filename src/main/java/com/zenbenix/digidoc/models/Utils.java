/*
 * Static helpers with no shared state for the scan flow. getCameraFilePath gives one fixed camera
 * target and getRealPathFromUri turns a gallery Uri into a file path. storeImage writes a bitmap
 * under a name not yet taken, and compressImage decodes at a reduced size and re-encodes.
 */
package com.zenbenix.digidoc.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenbenix.digidoc.activities.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers of the scan flow: where the camera writes, where a gallery pick lives, and the
 * working copies kept in the ImageScalling folder.
 */
public class Utils {
    /** The longest side of an image after compressImage. */
    private static final int MAX_SIDE = 2048;

    /** The file the camera writes to, the same on every call. */
    public static File getCameraFilePath(Context context) {
        // The same file is returned on every call, so each capture overwrites the last one; it
        // lives in the app's own external pictures folder.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera.jpg");
    }

    /** The file behind a gallery Uri: a file Uri's own path, or the media store's DATA column. */
    public static String getRealPathFromUri(Uri uri, Context context) {
        // A file Uri already holds the file path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            // Without a cursor, or with no row below, the Uri's own path is used.
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes bitmap as a JPEG to a new file in the ImageScalling folder, named after name and the
     * time, and returns its path.
     */
    public static String storeImage(Bitmap bitmap, Context context, String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), HomeActivity.IMAGE_DIRECTORY);
        dir.mkdirs();
        // Pages saved within the same stamp get a counter suffix: "scan_<stamp>.jpg", then
        // "scan_<stamp>_1.jpg", and so on.
        String stamp = new SimpleDateFormat(HomeActivity.DATE_FORMAT, Locale.US).format(new Date());
        File file = new File(dir, name + "_" + stamp + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + stamp + "_" + i + ".jpg");
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /** The image at path, scaled down by powers of two to at most MAX_SIDE, as JPEG bytes. */
    public static byte[] compressImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the dimensions, with no pixels allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles until the longer side fits: 5000x3000 goes 5000 > 2048, 2500 >
        // 2048, 1250, giving inSampleSize 4 and about 1250x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }
}
