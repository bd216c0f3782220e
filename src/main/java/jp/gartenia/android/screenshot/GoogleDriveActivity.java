/*
 * A settings screen with three switches stored in the "swipe" preferences: a Dropbox login held as
 * "access-token", a "use_google_drive" flag that triggers Google sign-in, and a
 * "wifi_tyuu_nomi_upload" flag. onCreate paints each switch image from the stored values and wires
 * each ripple to its toggle. Dropbox login runs outside the activity, and lastLoginFlag tells
 * onResume to collect the token afterwards. Google sign-in returns through onActivityResult with
 * request code 1, and on success builds a DriveUploader over a Drive client scoped to DRIVE_FILE.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.dropbox.core.android.Auth;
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

import jp.gartenia.android.screenshot_trial.R;

import app.screenshot.DriveUploader;

public class GoogleDriveActivity extends Activity {

    ImageView dousa_onoff0;
    MaterialRippleLayout ripple0;
    MaterialRippleLayout ripple1;
    MaterialRippleLayout ripple10;
    ImageView dousa_onoff1;
    ImageView dousa_onoff10;
    /**
     * Built by createDriveService after a successful Google sign-in; it stays null until then.
     */
    private DriveUploader driveService;
    private SharedPreferences prefs;
    /**
     * Set to 1 when a Dropbox OAuth flow is started and 0 when the token is removed. It is not
     * reset after saveOAuthToken, so every later resume repeats the token check.
     */
    int lastLoginFlag = 0;

    /**
     * The failure listener only logs, so "use_google_drive" keeps the true that toggleGoogleDrive
     * already wrote.
     */
    private void handleSignInResult(Intent result) {

        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    createDriveService(googleAccount);
                })
                .addOnFailureListener(exception -> {
                    logSignInError(exception);
                });
    }

    private void createDriveService(GoogleSignInAccount googleAccount) {
        Log.d("MainActivity", "Signed in as " + googleAccount.getEmail());

        // The credential is limited to DRIVE_FILE, the same scope requested at sign-in; a wider
        // scope here would not be covered by the granted consent.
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

    }



    /**
     * With no stored token, it shows the switch as on and starts the Dropbox OAuth flow; the token
     * is saved later by onResume. With a token, it deletes it and shows off.
     */
    private void toggleLogin(View v) {
        if (!prefs.contains("access-token")) {
            lastLoginFlag = 1;
            dousa_onoff0.setImageResource(R.drawable.onswitch);
            Auth.startOAuth2Authentication(getApplicationContext(), getString(R.string.APP_KEY));
        } else {
            lastLoginFlag = 0;
            dousa_onoff0.setImageResource(R.drawable.offswitch);
            prefs.edit().remove("access-token").apply();
        }
    }


    /**
     * The flag is written true before sign-in is attempted; onActivityResult writes it back to
     * false if the sign-in screen is cancelled or returns no data.
     */
    private void toggleGoogleDrive(View v) {
        if (prefs.getBoolean("use_google_drive", false) == false) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("use_google_drive", true);
            editor.apply();
            dousa_onoff1.setImageResource(R.drawable.onswitch);
            requestSignIn();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("use_google_drive", false);
            editor.apply();
            dousa_onoff1.setImageResource(R.drawable.offswitch);
        }
    }

    /**
     * Flips "wifi_tyuu_nomi_upload" and its switch image; a missing value counts as false, so the
     * first tap turns it on.
     */
    private void toggleWifiUpload(View v) {
        if (prefs.getBoolean("wifi_tyuu_nomi_upload", false)) {
            dousa_onoff10.setImageResource(R.drawable.offswitch);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("wifi_tyuu_nomi_upload", false);
            editor.apply();
        } else {
            dousa_onoff10.setImageResource(R.drawable.onswitch);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("wifi_tyuu_nomi_upload", true);
            editor.apply();
        }
    }

    /**
     * Request code 1 is the only case onActivityResult handles; the sign-in asks for the email and
     * the DRIVE_FILE scope.
     */
    private void requestSignIn() {
        Log.d("MainActivity", "Requesting sign-in");

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        startActivityForResult(client.getSignInIntent(), 1);
    }



    /**
     * Auth.getOAuth2Token is null when the Dropbox flow has not completed. In that case only the
     * image turns off; a token stored earlier is not removed.
     */
    public void saveOAuthToken() {
        String oauth2_token = Auth.getOAuth2Token();
        if (oauth2_token != null) {
            prefs.edit().putString("access-token", oauth2_token).apply();
            dousa_onoff0.setImageResource(R.drawable.onswitch);
        } else {
            dousa_onoff0.setImageResource(R.drawable.offswitch);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:

                // RESULT_OK with a null intent is treated like a cancel, because
                // getSignedInAccountFromIntent needs the result data.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Log.d("MainActivity", "sign in ok");

                    handleSignInResult(intent);
                } else {
                    Log.d("MainActivity", "sign in ng");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("use_google_drive", false);
                    editor.apply();
                    dousa_onoff1.setImageResource(R.drawable.offswitch);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_drive_activity);

        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

        ripple10 = findViewById(R.id.ripple10);
        ripple1 = findViewById(R.id.ripple1);
        dousa_onoff10 = findViewById(R.id.dousa_onoff10);
        dousa_onoff1 = findViewById(R.id.dousa_onoff1);
        ripple0 = findViewById(R.id.ripple0);
        dousa_onoff0 = findViewById(R.id.dousa_onoff0);

        lastLoginFlag = 0;

        // The paired checks are mutually exclusive, so exactly one image is set per switch.
        if (!prefs.contains("access-token")) {
            dousa_onoff0.setImageResource(R.drawable.offswitch);
        }
        if (prefs.contains("access-token")) {
            dousa_onoff0.setImageResource(R.drawable.onswitch);
        }
        if (prefs.getBoolean("use_google_drive", false)) {
            dousa_onoff1.setImageResource(R.drawable.onswitch);
        }
        if (!prefs.getBoolean("use_google_drive", false)) {
            dousa_onoff1.setImageResource(R.drawable.offswitch);
        }
        if (prefs.getBoolean("wifi_tyuu_nomi_upload", false)) {
            dousa_onoff10.setImageResource(R.drawable.onswitch);
        }
        if (!prefs.getBoolean("wifi_tyuu_nomi_upload", false)) {
            dousa_onoff10.setImageResource(R.drawable.offswitch);
        }

        ripple0.setOnClickListener(view -> toggleLogin(view));

        ripple1.setOnClickListener(view -> toggleGoogleDrive(view));

        ripple10.setOnClickListener(view -> toggleWifiUpload(view));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the Dropbox flow hands control back. It also runs on any other resume while
        // lastLoginFlag is still 1.
        if (lastLoginFlag == 1) {
            saveOAuthToken();
        }
    }


    private static void logSignInError(Exception exception) {
        Log.e("MainActivity", "Unable to sign in.", exception);
    }

}
