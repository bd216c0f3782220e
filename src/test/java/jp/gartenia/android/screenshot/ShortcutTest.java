/*
 * Tests Capture_shortcut, which requests consent with code 1 and, once it gets RESULT_OK, returns
 * a shortcut result and starts the capture services. The consent helper seeds the notification
 * pattern and the Drive setting, builds the activity and answers the code-1 request, skipping any
 * requests made before it. The tests then read the started activities and services in order. setUp
 * stores metrics_width as the mark of a finished first start and allows overlays; the last two
 * tests undo one of these to reach the early exits.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import jp.gartenia.android.screenshot_trial.R;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        // The main screen's first-start setup has been done.
        host.prefs.edit().putInt("metrics_width", 320).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private Capture_shortcut consent(int pattern, boolean googleDrive) {
        host.prefs.edit().putInt("notifi_pattern", pattern).putBoolean("use_google_drive", googleDrive).commit();
        Capture_shortcut shortcut = Robolectric.buildActivity(Capture_shortcut.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(shortcut).getNextStartedActivityForResult();
        // Requests with other codes are skipped. If none has code 1, the queue runs dry, request
        // becomes null and the loop throws a NullPointerException.
        while (request.requestCode != 1) {
            request = shadowOf(shortcut).getNextStartedActivityForResult();
        }
        shadowOf(shortcut).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        return shortcut;
    }

    private String nextService() {
        Intent intent = shadowOf(host.app).getNextStartedService();
        // This gives the class name of the next started service, or null when none is queued.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void consentStartsTheButtonThenTheNotificationControls() throws Exception {
        Capture_shortcut shortcut = consent(2, true);
        assertTrue(host.prefs.getBoolean("by_shortcut", false));
        // The result is the install-shortcut form: EXTRA_SHORTCUT_INTENT points back at
        // Capture_shortcut and carries the app name.
        Intent result = shadowOf(shortcut).getResultIntent();
        assertEquals(Capture_shortcut.class.getName(),
                ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
        assertEquals(shortcut.getString(R.string.app_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Because use_google_drive is true, GoogleDriveActivity2 opens.
        assertEquals(GoogleDriveActivity2.class.getName(), shadowOf(shortcut).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CaptureButtonService.class.getName(), nextService());
        // Only the button service starts at once; the notification controls for pattern 2 are not
        // started yet.
        assertNull(nextService());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Moving the main looper on by 500 ms lets the delayed start of LayerService2 run.
        assertEquals(LayerService2.class.getName(), nextService());
    }

    @Test
    public void patternThreeUsesThePhantomNotificationInstead() {
        consent(3, false);
        Intent phantom = shadowOf(host.app).getNextStartedService();
        assertEquals(NotifiPhantomService.class.getName(), phantom.getComponent().getClassName());
        // Pattern 3 starts NotifiPhantomService with hyouji set to true, and it starts before the
        // button service.
        assertTrue(phantom.getBooleanExtra("hyouji", false));
        assertEquals(CaptureButtonService.class.getName(), nextService());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // With pattern 3, no LayerService2 follows after the delay.
        assertNull(nextService());
    }

    @Test
    public void withoutOverlayPermissionItToastsAndFinishes() {
        ShadowSettings.setCanDrawOverlays(false);
        Capture_shortcut shortcut = Robolectric.buildActivity(Capture_shortcut.class).setup().get();
        // Without overlay permission, the activity shows te203 as a toast, finishes and never
        // requests consent.
        assertEquals(shortcut.getString(R.string.te203), ShadowToast.getTextOfLatestToast());
        assertTrue(shortcut.isFinishing());
        assertNull(shadowOf(shortcut).getNextStartedActivityForResult());
    }

    @Test
    public void beforeTheFirstStartItOpensTheMainScreen() {
        // With the prefs cleared, metrics_width is missing, which counts as no first start.
        host.prefs.edit().clear().commit();
        Capture_shortcut shortcut = Robolectric.buildActivity(Capture_shortcut.class).setup().get();
        assertEquals(MainActivity2.class.getName(), shadowOf(shortcut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shortcut.isFinishing());
    }
}
