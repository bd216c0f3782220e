/*
 * Sends one file to Dropbox on a background thread: each execute call opens the file, uploads it
 * to the app folder's root under the file's name, and logs any failure instead of reporting it to
 * the caller.
 */
package upload;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Executors;

/**
 * Uploads one saved screenshot to the Dropbox app folder under its own name, off the main thread.
 */
public class DropboxUploadTask {
    private final DbxClientV2 client;
    private final File file;
    private final Context context;

    public DropboxUploadTask(DbxClientV2 client, File file, Context context) {
        this.client = client;
        this.file = file;
        this.context = context;
    }

    public void execute() {
        // Every call gets a new single-thread executor, so uploads started one after another do
        // not wait for each other.
        Executors.newSingleThreadExecutor().execute(() -> {
            // try-with-resources closes the stream whether the upload succeeds or throws.
            try (InputStream in = new FileInputStream(file)) {
                // OVERWRITE replaces an earlier upload with the same name rather than adding a
                // renamed copy.
                client.files().uploadBuilder("/" + file.getName())
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
            } catch (Exception e) {
                // A missing file, a network error or a rejected token all end here, and the caller
                // is not told.
                Log.e("DropboxUploadTask", "Upload of " + file + " failed", e);
            }
        });
    }
}
