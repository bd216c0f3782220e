/*
 * Opens the saved capture in whichever app handles its MIME type, then finishes. The file path
 * comes from the capture_uri preference and is turned into a URI for the running Android version.
 * The MIME type comes from the path's extension.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

public class NotifiCaptureKakuninActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri uri;

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // ***** Android Ver 7未満 *****

                // Below API 24 a plain file URI is used; a missing preference makes new File(null)
                // throw, and the catch then just finishes.
                uri = Uri.fromFile(new File(prefs.getString("capture_uri", null)));

            } else {                                                               // ***** Android Ver 7以上 *****

                // From API 24 a content URI is used; the authority is the package name plus
                // ".provider" and must match a FileProvider declared for the app.
                uri = FileProvider.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider",
                        new File(prefs.getString("capture_uri", null)));

            }

            // For example, a path ending in .png gives extension "png" and type "image/png"; an
            // unknown extension gives a null type, and nothing is launched.
            String extension = MimeTypeMap.getFileExtensionFromUrl(prefs.getString("capture_uri", null));
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if (type != null) {

                intent.setDataAndType(uri, type);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);

            }

        } catch (Exception e) {
            e.getStackTrace();

        }

        finish();

    }

}
