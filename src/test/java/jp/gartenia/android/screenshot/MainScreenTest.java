/*
 * Checks what MainActivity2 does when it starts and when its start button is tapped, seeding and
 * reading the shared preferences through Host. The first test starts the activity three times
 * against one set of prefs. The first start stores the trial start and the screen measures and
 * opens the intro, the second start opens the review, and once "reviewzumi" is set nothing opens.
 * Other tests cover the measures stored in landscape, the explanation service that runs only
 * before the first consent request, the trial-over state, and the round trip through the
 * overlay-permission settings page, where a running watch service brings MainActivity2 back once
 * the permission is granted.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Map;

import jp.gartenia.android.screenshot_trial.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Every test starts with overlay drawing allowed; the permission test turns it off itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void firstStartWritesTheTrialStartAndMeasuresOnceAndOpensTheIntro() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        long trialStart = host.prefs.getLong("reviewtime2", 0);
        // The first start writes a millisecond time here, so the value is above zero.
        assertTrue(trialStart > 0);
        assertTrue(host.prefs.getInt("metrics_width", 0) > 0);
        // The two defaults differ so that a missing real_height (0) compared with a missing
        // metrics_height (1) fails.
        assertTrue(host.prefs.getInt("real_height", 0) >= host.prefs.getInt("metrics_height", 1));
        assertTrue(host.prefs.getString("dir_name", "").endsWith("Pictures/Screenshots"));
        // The flag is true while the activity is shown; the pause below must clear it.
        assertTrue(host.prefs.getBoolean("main_activity_hyoujityuu", false));
        assertEquals(MainIntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ActivityController<MainActivity2> second = Robolectric.buildActivity(MainActivity2.class).setup();
        // A second start must keep the first trial start, not overwrite it.
        assertEquals(trialStart, host.prefs.getLong("reviewtime2", 0));
        // With a trial start already stored, the second start opens Review instead of the intro.
        assertEquals(Review.class.getName(), shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
        second.pause();
        assertFalse(host.prefs.getBoolean("main_activity_hyoujityuu", true));

        host.prefs.edit().putBoolean("reviewzumi", true).commit();
        // Once reviewzumi is true, a third start opens nothing at all.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity2.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void aFirstStartInLandscapeStoresTheMeasuresUpright() {
        Robolectric.buildActivity(MainActivity2.class).setup();
        Map<String, ?> upright = host.prefs.getAll();
        // The prefs are cleared so that the landscape start counts as a first start and measures
        // again.
        host.prefs.edit().clear().commit();
        RuntimeEnvironment.setQualifiers("land");
        Robolectric.buildActivity(MainActivity2.class).setup();
        for (String key : new String[] {"metrics_width", "metrics_height", "real_width", "real_height"}) {
            // The landscape values must equal the portrait ones, so width and height are stored in
            // upright order and not swapped. The key is the assertion message, which names the
            // value that fails.
            assertEquals(key, upright.get(key), host.prefs.getAll().get(key));
        }
    }

    @Test
    public void startButtonExplainsOnceThenAsksForConsent() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // This takes the intro started on first start off the queue, so it does not hide what the
        // click starts.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.main_start).performClick();
        // Without screen_permission_setsumeizumi, the click starts the explanation service and
        // also requests consent with request code 1.
        assertEquals(ScreenPermissionSetsumeiService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(main).getNextStartedActivityForResult().requestCode == 1);

        host.prefs.edit().putBoolean("screen_permission_setsumeizumi", true).commit();
        main.findViewById(R.id.main_start).performClick();
        // Once the flag is set, the click asks for consent without starting the service.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(main).getNextStartedActivityForResult() != null);
    }

    @Test
    public void trialOverSaysSoAndStartsNoCapture() {
        // The trial started 8 days ago: 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms. The L suffix
        // makes the product a long.
        host.prefs.edit().putLong("reviewtime2", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        assertEquals(main.getString(R.string.main_trial_over), ((TextView) main.findViewById(R.id.main_status)).getText().toString());
        // Any request made during setup is taken off the queue, so the null below concerns only
        // the click.
        shadowOf(main).getNextStartedActivityForResult();
        main.findViewById(R.id.main_start).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void missingOverlayPermissionRoundTripsThroughTheSettingsPage() throws Exception {
        // With overlay permission off, the click goes to the settings page instead of the consent
        // request.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.main_start).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // launchRequested is a static flag that the click sets; it is cleared again further down.
        assertTrue(PermissionAutobackService.launchRequested);
        host.run(1500);
        // After 1500 ms the watch service is running, but it has not yet reopened the app.
        assertTrue(host.running(PermissionAutobackService.class));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // Back without allowing it, the user taps start again.
        main.findViewById(R.id.main_start).performClick();
        // A second tap while permission is still denied opens the settings page again.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        host.run(100);

        // The user allows drawing over other apps on the settings page.
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // Both the settings shadow and the app-op mode are set to allowed, and after that
        // ServiceUtils.permissionGranted reads true.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(ServiceUtils.permissionGranted);
        // This polls for up to 3000 ms until the watch starts MainActivity2 from the application
        // context.
        host.runUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 3000);
        assertEquals(MainActivity2.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // The flag is cleared once the watch has brought the app back.
        assertFalse(PermissionAutobackService.launchRequested);
        // The watch polls on real time: two more of its periods pass.
        Thread.sleep(1500);
        host.run(20);
        // No second start happens after the extra periods, so the watch reopens the app only once.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
