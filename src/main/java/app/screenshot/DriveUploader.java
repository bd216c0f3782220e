/*
 * Runs Google Drive work off the caller's thread: uploading a local file as a new Drive file and
 * returning its id, or reading a Drive file's name and full text. Both public methods submit to
 * one shared single-thread executor, so calls run one at a time in submission order. Each returns
 * a Play services Task that completes with the result or fails with the thrown IOException.
 */
package app.screenshot;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;

import androidx.core.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.api.client.http.FileContent;

public class DriveUploader {

    private final Executor executor;
    private final Drive drive;

    public DriveUploader(Drive drive) {
        // One worker thread runs uploads and reads in sequence on the shared Drive client.
        this.executor = Executors.newSingleThreadExecutor();
        this.drive = drive;
    }


    private String uploadFile(String filename, String filePath) throws IOException {

        com.google.api.services.drive.model.File fileMetaData = new com
                .google.api.services.drive.model.File();
        fileMetaData.setName(filename);
        java.io.File file = new java.io.File(filePath);

        // The generic image MIME type is sent whatever the file's extension.
        FileContent mediaContent = new FileContent("image/*", file);

        // Only the id field is requested, since the id is all this method returns.
        com.google.api.services.drive.model.File myFile = drive.files().create(fileMetaData, mediaContent).setFields
                ("id").execute();

        if (myFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        return myFile.getId();
    }

    private Pair<String, String> readFileContent(String fileId) throws IOException {
        // The metadata request gets the name; a second request then streams the content.
        String name = drive.files().get(fileId).execute().getName();
        try (InputStream is = drive.files()
                .get(fileId)
                .executeMediaAsInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            // Read in blocks so the text comes back as stored, line breaks included.
            while ((count = reader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, count);
            }

            return Pair.create(name, stringBuilder.toString());
        }
    }


    public Task<String> uploadFileAsync(final String filePath, final String filename) {
        return Tasks.call(executor, () -> {

            return uploadFile(filename, filePath);
        });
    }

    public Task<Pair<String, String>> readFileAsync(String fileId) {
        return Tasks.call(executor, () -> readFileContent(fileId));
    }
}
