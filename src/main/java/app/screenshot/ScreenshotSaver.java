/*
 * Writes a bitmap as a new image in the shared MediaStore image collection. createMediaUri inserts
 * a row with the display name, and from API 29 also a Pictures/Screenshots relative path and a
 * taken time. saveBitmap then opens that row's output stream and compresses the bitmap into it as
 * JPEG or PNG. A null insert result skips the write, and I/O exceptions are only printed.
 */
package app.screenshot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public final class ScreenshotSaver {
    private static Uri createMediaUri(Context context, String displayName) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // The relative_path column exists only from API 29, so older versions get the collection's
        // default location.
        if (Build.VERSION.SDK_INT >= 29) {
            contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + File.separator + Environment.DIRECTORY_SCREENSHOTS);
        }
        contentValues.put("_display_name", displayName);
        if (Build.VERSION.SDK_INT >= 29) {
            contentValues.put("datetaken", System.currentTimeMillis());
        }
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    public static void saveBitmap(Context context, String fileName, Bitmap bitmap, int quality, boolean jpeg) {
        OutputStream out;
        Uri uri = createMediaUri(context, fileName);
        if (uri != null) {
            try {
                if (jpeg) {
                    out = context.getContentResolver().openOutputStream(uri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    if (out != null) {
                        out.close();
                    }
                } else {
                    out = context.getContentResolver().openOutputStream(uri);
                    // PNG is lossless, so the quality argument has no effect on this branch.
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
                    if (out != null) {
                        out.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
