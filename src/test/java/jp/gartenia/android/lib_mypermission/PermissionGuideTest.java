/*
 * Drives the permission guide through Robolectric: an overlay-only guide that returns to the named
 * class after the grant, the numbering and enabling of the requested rows, the one-time runtime
 * request, and the service that reopens the guide once a watched permission is granted. Each test
 * starts with overlays denied and the shared overlay flag cleared, so cached state from another
 * test cannot make a step look done.
 */
package jp.gartenia.android.lib_mypermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import jp.gartenia.android.screenshot.MainActivity2;
import permission.PermissionHelper;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(false);
        PermissionHelper.overlayGranted = false;
    }

    /** The README's example. */
    private static Intent overlayGuide(Application app) {
        // Extras name which steps to show, the description text for the overlay row, and the class
        // to open when every step is done.
        Intent intent = new Intent(app, MP_PermissionActivity.class);
        intent.putExtra("overlay", true);
        intent.putExtra("overlay_desc", "Needed for the capture button");
        intent.putExtra("class_name", MainActivity2.class.getName());
        return intent;
    }

    @Test
    public void theExampleGuidesToTheOverlaySettingThenReturns() {
        ActivityController<MP_PermissionActivity> guide = Robolectric.buildActivity(MP_PermissionActivity.class, overlayGuide(app)).setup();
        MP_PermissionActivity activity = guide.get();
        // The only requested row is numbered 1 and carries the given description, and the row that
        // was not requested is hidden.
        assertEquals("1", ((TextView) activity.findViewById(R.id.text1)).getText().toString());
        assertEquals("Needed for the capture button", ((TextView) activity.findViewById(R.id.text1_setsumei)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ripple2).getVisibility());
        activity.findViewById(R.id.ripple1).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        // Tapping the row opens the overlay settings page and starts a service whose intent
        // repeats the overlay extra.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("overlay", false));

        ShadowSettings.setCanDrawOverlays(true);
        MP_PermissionActivity.lastRedirectTime = 0;
        // Granting the overlay and then cycling through pause and resume is what the test expects
        // to open MainActivity2 and finish the guide.
        guide.pause().resume();
        assertEquals(MainActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheRequestedRowsShowNumberedInOrderWithTheFirstMissingOneEnabled() {
        Intent intent = new Intent(app, MP_PermissionActivity.class)
                .putExtra("storage", true).putExtra("location", true).putExtra("bluetooth", true);
        MP_PermissionActivity activity = Robolectric.buildActivity(MP_PermissionActivity.class, intent).setup().get();
        // Rows for permissions that were not requested are gone, and the three requested ones are
        // numbered by position rather than by row id.
        int[] hidden = {R.id.ripple1, R.id.ripple2, R.id.ripple3, R.id.ripple4, R.id.ripple9};
        for (int id : hidden) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals("1", ((TextView) activity.findViewById(R.id.text6)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.text7)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.text8)).getText().toString());
        // Only the first missing row is tappable, and the two after it wait.
        assertTrue(activity.findViewById(R.id.ripple6).isEnabled());
        assertFalse(activity.findViewById(R.id.ripple7).isEnabled());
        assertFalse(activity.findViewById(R.id.ripple8).isEnabled());
    }

    @Test
    public void aRuntimeRequestIsMadeOnceThenTheDetailsPageOpens() {
        Intent intent = new Intent(app, MP_PermissionActivity.class).putExtra("storage", true);
        MP_PermissionActivity activity = Robolectric.buildActivity(MP_PermissionActivity.class, intent).setup().get();
        activity.findViewById(R.id.ripple6).performClick();
        // The first tap asks for the permission at runtime with request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial is remembered in the "mp" preferences, so the next tap goes to the app details
        // page instead of asking again.
        assertTrue(app.getSharedPreferences("mp", 0).getBoolean("storage_syokaizumi", false));
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.ripple6).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theServiceReturnsToTheGuideOnceTheWatchedPermissionIsGranted() throws Exception {
        ServiceController<MP_PermissionAutobackService> service = Robolectric.buildService(MP_PermissionAutobackService.class,
                new Intent(app, MP_PermissionAutobackService.class).putExtra("location", true)).create().startCommand(0, 1).startCommand(0, 2);
        waitAndIdle(700);
        // While the permission is missing, nothing is started in the first 700 ms.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Polls at most 40 times, about 2000 ms of sleep in 50 ms steps, until an activity start
        // appears.
        for (int i = 0; i < 40 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            waitAndIdle(50);
        }
        assertEquals(MP_PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The service drops its timer after the grant, and the 700 ms wait after that sees no
        // second start.
        assertNull(service.get().timer);
        waitAndIdle(700);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void waitAndIdle(long millis) throws InterruptedException {
        // Real sleep lets background timer threads run; the main looper is then drained and its
        // clock moved 10 ms so work they posted executes.
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
    }
}
