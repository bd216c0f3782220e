/*
 * A UI-less activity that starts Google sign-in as soon as it is created. On success it stores a
 * DriveUploader in a static field that other code reads through getDriveService. Success, failure
 * and cancel all finish the activity, so it never stays on screen. The uploader outlives the
 * activity in that static field until a later successful sign-in replaces it.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

import app.screenshot.DriveUploader;

public class GoogleDriveActivity2 extends Activity {

    /**
     * Static so the uploader survives this activity's finish; it is null until the first
     * successful sign-in in the process.
     */
    private static DriveUploader driveService;


    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    createDriveService(googleAccount);
                })
                .addOnFailureListener(exception -> {
                    // Sign-in errors are logged before the activity finishes, leaving any earlier
                    // driveService in place.
                    logSignInError(exception);
                    finish();
                });
    }

    private void createDriveService(GoogleSignInAccount googleAccount) {
        Log.d("MainActivity", "Signed in as " + googleAccount.getEmail());

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());

        Drive googleDriveService = new Drive.Builder(
                new NetHttpTransport(),
                GsonFactory.getDefaultInstance(),
                credential)
                .setApplicationName("Drive API Migration")
                .build();

        driveService = new DriveUploader(googleDriveService);

        // The activity closes after the sign-in; a failure or cancel closes it too.
        finish();
    }



    private void requestSignIn() {
        Log.d("MainActivity", "Requesting sign-in222");

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // 1256 is the code onActivityResult matches; results with any other code only go to the
        // superclass.
        startActivityForResult(client.getSignInIntent(), 1256);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1256:

                // A cancelled sign-in, or one that returns no data, finishes without touching
                // driveService.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Log.d("MainActivity", "sign in ok");
                    handleSignInResult(intent);
                } else {
                    Log.d("MainActivity", "sign in ng");
                    finish();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is set; sign-in starts immediately and the result decides when the activity
        // finishes.
        requestSignIn();

    }

    /**
     * Returns whatever the last successful sign-in stored, or null if none has happened in this
     * process.
     */
    public static synchronized DriveUploader getDriveService() {
        return driveService;
    }



    private static void logSignInError(Exception exception) {
        Log.e("MainActivity", "Unable to sign in.", exception);
    }

}
