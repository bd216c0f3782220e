/*
 * Tests the cloud-upload settings screen, the Drive sign-in screen and the upload of a captured
 * picture to Dropbox and Drive, with HTTP requests answered by DriveServer and DropboxServer. The
 * Config shadows, together with instrumentedPackages, let Robolectric shadow the Dropbox request
 * config, the Google HTTP connection factory and the account credential. Each server keeps what it
 * receives in maps on its shared INSTANCE, and the assertions read those maps. signInToDrive
 * answers the sign-in request so that GoogleDriveActivity2.getDriveService() has a working client.
 * The capture tests then start the buttons through Host, tap one and wait on the servers or on
 * prefs.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.balysv.materialripple.MaterialRippleLayout;
import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.gartenia.android.screenshot_trial.R;
import standin.DriveServer;
import standin.DropboxServer;
import standin.MediaStoreProvider;
import standin.ShadowDbxRequestConfig;
import standin.ShadowGoogleAccountCredential;
import standin.ShadowDefaultConnectionFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowDbxRequestConfig.class, ShadowDefaultConnectionFactory.class, ShadowGoogleAccountCredential.class},
        instrumentedPackages = {"com.dropbox.core", "com.google.api.client.http.javanet",
                "com.google.api.client.googleapis.extensions.android.gms.auth"})
public class UploadsTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // Only Dropbox's files are cleared between tests. DriveServer keeps the files from earlier
        // tests, which is why the capture test counts them first.
        DropboxServer.INSTANCE.files.clear();
    }

    private static int switchImage(Activity activity, int id) {
        // This reads which drawable resource the switch image was created from, which tells on
        // from off.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity activity, int rippleId) {
        ((MaterialRippleLayout) activity.findViewById(rippleId)).getChildView().performClick();
    }

    @Test
    public void settingsSwitchesStoreTheirPreferences() {
        ActivityController<GoogleDriveActivity> controller = Robolectric.buildActivity(GoogleDriveActivity.class).setup();
        GoogleDriveActivity activity = controller.get();
        assertEquals(R.drawable.offswitch, switchImage(activity, R.id.dousa_onoff10));
        click(activity, R.id.ripple10);
        assertTrue(host.prefs.getBoolean("wifi_tyuu_nomi_upload", false));
        // ripple10 flips wifi_tyuu_nomi_upload both ways, and the switch image follows it.
        assertEquals(R.drawable.onswitch, switchImage(activity, R.id.dousa_onoff10));
        click(activity, R.id.ripple10);
        assertFalse(host.prefs.getBoolean("wifi_tyuu_nomi_upload", true));

        click(activity, R.id.ripple1);
        // Turning Drive on stores true at once and starts the sign-in request.
        assertTrue(host.prefs.getBoolean("use_google_drive", false));
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in sets use_google_drive back to false and the switch back to off.
        assertFalse(host.prefs.getBoolean("use_google_drive", true));
        assertEquals(R.drawable.offswitch, switchImage(activity, R.id.dousa_onoff1));

        // The token that Dropbox's login page hands back.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "dropbox-token")
                .putExtra("ACCESS_SECRET", "dropbox-token").putExtra("UID", "1");
        click(activity, R.id.ripple0);
        // The Dropbox login result is read on resume, so pausing and resuming plays the return
        // from the login page.
        controller.pause().resume();
        assertEquals("dropbox-token", host.prefs.getString("access-token", null));
        assertEquals(R.drawable.onswitch, switchImage(activity, R.id.dousa_onoff0));
        click(activity, R.id.ripple0);
        controller.pause().resume();
        // A second click turns Dropbox off; after resume the access-token key is removed, not just
        // blanked.
        assertFalse(host.prefs.contains("access-token"));
        assertEquals(R.drawable.offswitch, switchImage(activity, R.id.dousa_onoff0));
    }

    /** GoogleDriveActivity2 with the result that Google's sign-in page hands back. */
    private void signInToDrive() throws InterruptedException {
        GoogleDriveActivity2 activity = Robolectric.buildActivity(GoogleDriveActivity2.class).setup().get();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // The result extras carry the account and a success status; the activity is then expected
        // to finish by itself within 2000 ms.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, result);
        host.runUntil(activity::isFinishing, 2000);
    }

    @Test
    public void driveSignInLeavesAnUploaderThatUploadsAndReadsBack() throws Exception {
        signInToDrive();

        File file = File.createTempFile("shot", ".png");
        // The two-line body checks that the bytes come back unchanged, newline included.
        Files.write(file.toPath(), "picture\nsecond line".getBytes(StandardCharsets.UTF_8));
        // The upload task yields the new file id, which readFileAsync then turns into a Pair of
        // name and content.
        Task<String> upload = GoogleDriveActivity2.getDriveService().uploadFileAsync(file.getPath(), "shot.png");
        host.runUntil(upload::isComplete, 10000);
        Task<Pair<String, String>> read = GoogleDriveActivity2.getDriveService().readFileAsync(upload.getResult());
        host.runUntil(read::isComplete, 10000);
        assertEquals("shot.png", read.getResult().first);
        assertEquals("picture\nsecond line", read.getResult().second);
    }

    @Test
    public void aCancelledOrFailedDriveSignInClosesItsScreen() throws Exception {
        GoogleDriveActivity2 cancelled = Robolectric.buildActivity(GoogleDriveActivity2.class).setup().get();
        Intent signIn = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        shadowOf(cancelled).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in closes the screen at once.
        assertTrue(cancelled.isFinishing());

        GoogleDriveActivity2 failed = Robolectric.buildActivity(GoogleDriveActivity2.class).setup().get();
        signIn = shadowOf(failed).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.NETWORK_ERROR));
        shadowOf(failed).receiveResult(signIn, Activity.RESULT_OK, result);
        // An OK result code with a NETWORK_ERROR status must also close the screen; unlike the
        // cancel, this close is waited for.
        host.runUntil(failed::isFinishing, 2000);
    }

    @Test
    public void captureUploadsTheSavedFileToDropboxAndDriveUnderTheWifiRule() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.install();
        signInToDrive();
        // DriveServer names each new file "file" plus the stored count plus one. With two files
        // already stored, the capture's upload becomes file3, which is what the last assertion
        // looks up.
        int driveFiles = DriveServer.INSTANCE.contents.size();
        host.prefs.edit().putString("access-token", "dropbox-token").putBoolean("wifi_tyuu_nomi_upload", true)
                .putBoolean("use_google_drive", true).commit();
        // Wi-Fi is on, so the Wi-Fi-only rule allows the uploads.
        host.app.getSystemService(WifiManager.class).setWifiEnabled(true);
        CaptureButtonService buttons = host.startFromMainScreen();
        CaptureFlowTest.tap(buttons.button1Layout, 10, 10, 10, 10);
        // This waits until Dropbox has a file and Drive has gained one.
        host.runUntil(() -> !DropboxServer.INSTANCE.files.isEmpty() && DriveServer.INSTANCE.contents.size() > driveFiles, 5000);
        File saved = store.files().get(0);
        // Dropbox stores the file under "/" plus the file name, and both uploads must match the
        // saved file's bytes.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), DropboxServer.INSTANCE.files.get("/" + saved.getName()));
        assertArrayEquals(Files.readAllBytes(saved.toPath()), DriveServer.INSTANCE.contents.get("file" + (driveFiles + 1)));
    }

    @Test
    public void noUploadWithoutWifiWhenTheWifiRuleIsOn() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.install();
        host.prefs.edit().putString("access-token", "dropbox-token").putBoolean("wifi_tyuu_nomi_upload", true).commit();
        // Dropbox is set up, but Wi-Fi is off while the Wi-Fi-only rule is on.
        host.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        CaptureButtonService buttons = host.startFromMainScreen();
        CaptureFlowTest.tap(buttons.button1Layout, 10, 10, 10, 10);
        // This waits until the save is done, which capture_hozon_kanryou marks, then gives an
        // upload 500 ms more to show up.
        host.runUntil(() -> !store.files().isEmpty() && host.prefs.getBoolean("capture_hozon_kanryou", false), 5000);
        host.run(500);
        assertTrue(DropboxServer.INSTANCE.files.isEmpty());
    }
}
