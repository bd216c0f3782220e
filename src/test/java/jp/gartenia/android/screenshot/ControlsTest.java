/*
 * Covers the routes into capture and stop besides the main button: the notification activities,
 * the quick-settings tile, the small floating button and the holder services that hand off to
 * others. It also covers the screen-state watcher, the consent explanation overlay and the channel
 * settings link. Host starts and stops every service, and that step happens only while host.run or
 * runUntil advances, so each check follows such a call. The preferences such as notifi_pattern,
 * small_button and reviewtime2 choose which services follow a stop or a start.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import jp.gartenia.android.screenshot_trial.R;
import standin.MediaStoreProvider;

/**
 * The other ways in: notification actions, the tile, the small button, the holders and the
 * screen-state watcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
    /**
     * JUnit builds a new Host for each test.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Takes the next started activity off the queue, so a second call sees the one after it; it
     * returns null when none is left.
     */
    private String nextActivity() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void captureFromTheNotificationHidesTheButtonAndSaves() throws Exception {
        // Only this test saves a file, so only this test installs the store.
        MediaStoreProvider store = MediaStoreProvider.install();
        CaptureButtonService buttons = host.startFromMainScreen();
        Robolectric.buildActivity(NotifiCaptureActivity.class).setup();
        host.run(50);
        // After 50 ms the button is already hidden, so it does not show in its own screenshot.
        assertEquals(0f, buttons.zentaiLayout.getAlpha(), 0f);
        host.runUntil(() -> !store.files().isEmpty() && host.prefs.getBoolean("capture_hozon_kanryou", false), 5000);
        assertFalse(host.running(NotifiCaptureService.class));
        // The button returns to alpha 1 only after the animation service ends and another 400 ms
        // has passed.
        host.runUntil(() -> !host.running(CapturingAnimationService.class), 5000);
        host.run(400);
        assertEquals(1f, host.service(CaptureButtonService.class).zentaiLayout.getAlpha(), 0f);
        // Notification 333 is the controls notification, and it carries two actions.
        Notification controls = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(333);
        assertEquals(2, controls.actions.length);
    }

    @Test
    public void captureFromTheNotificationPastTheTrialOpensTheMainScreen() {
        host.prefs.edit().putLong("reviewtime2", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        Robolectric.buildActivity(NotifiCaptureActivity.class).setup();
        assertEquals(MainActivity2.class.getName(), nextActivity());
        // Past the trial, the notification route starts no service at all.
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void stopFromTheNotificationStopsTheButtonAndHandsOnToTheShortcutNotificationAndSmallButton() throws Exception {
        // notifi_pattern 1 and small_button true choose what follows the stop: the shortcut
        // notification service and the small button.
        host.prefs.edit().putInt("notifi_pattern", 1).putBoolean("small_button", true).commit();
        host.startFromMainScreen();
        Robolectric.buildActivity(NotifiCaptureFinishActivity.class).setup();
        host.run(400);
        assertFalse(host.running(CaptureButtonService.class));
        // The stopping flag is still set once the service is gone.
        assertTrue(host.prefs.getBoolean("capture_button_service_syuuryoutyuu", false));
        assertTrue(host.running(LayerService3.class));
        assertTrue(host.running(FloatButtonService.class));
    }

    @Test
    public void theStopButtonStartsTheStopService() throws Exception {
        CaptureButtonService buttons = host.startFromMainScreen();
        // button2Layout is the stop button; a tap with no slip is enough.
        CaptureFlowTest.tap(buttons.button2Layout, 5, 5, 5, 5);
        host.run(400);
        assertFalse(host.running(CaptureButtonService.class));
    }

    @Test
    public void theShortcutNotificationOpensTheShortcut() throws Exception {
        host.app.startService(new Intent(host.app, LayerService3.class));
        host.run(10);
        Notification notification = shadowOf(host.service(LayerService3.class)).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.te37), notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent exposes the Intent inside the PendingIntent, which targets
        // Capture_shortcut.
        assertEquals(Capture_shortcut.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theHoldersHandOnToTheirServices() throws Exception {
        host.prefs.edit().putInt("notifi_pattern", 3).commit();
        // With pattern 3 and the hyouji extra, the holder starts LayerService2 and stops itself;
        // LayerService2 then runs in the foreground as id 999.
        host.app.startService(new Intent(host.app, NotifiPhantomService.class).putExtra("hyouji", true));
        host.run(20);
        assertTrue(host.running(LayerService2.class));
        assertFalse(host.running(NotifiPhantomService.class));
        assertEquals(999, shadowOf(host.service(LayerService2.class)).getLastForegroundNotificationId());

        host.app.startService(new Intent(host.app, NotifiPhantomService2.class));
        host.run(20);
        assertTrue(host.running(ScreenSizeService.class));

        host.app.startService(new Intent(host.app, NotifiPhantomService3.class));
        host.run(20);
        assertTrue(host.running(FloatButtonService.class));
    }

    @Test
    public void theSmallButtonDragsAndOpensTheShortcutOnTap() throws Exception {
        Robolectric.buildActivity(FromStartupUpdateActivity.class).setup();
        host.run(400);
        FloatButtonService small = host.service(FloatButtonService.class);
        long t = SystemClock.uptimeMillis();
        small.button1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // An up 30 pixels to the right of the down, with no move in between, still counts as a
        // drag and stores x as 30.
        small.button1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 80, 50, 0));
        assertEquals(30, host.prefs.getInt("params_x_capture_float", 0));
        // Clears the queue so that nextActivity sees only what the tap starts.
        shadowOf(host.app).clearNextStartedActivities();
        // A slip of 10 in each direction is a tap and opens the shortcut.
        CaptureFlowTest.tap(small.button1, 50, 50, 60, 60);
        assertEquals(Capture_shortcut.class.getName(), nextActivity());
    }

    @Test
    public void theWatcherStoresWhichBarsAreShown() throws Exception {
        Robolectric.buildActivity(FromStartupUpdateActivity2.class).setup();
        host.run(10);
        ScreenSizeService watcher = host.service(ScreenSizeService.class);
        // The status bar height comes from the framework's own dimen resource, looked up by name
        // in the "android" package.
        int statusBar = host.app.getResources().getDimensionPixelSize(
                host.app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        android.graphics.Point size = new android.graphics.Point();
        watcher.windowManager.getDefaultDisplay().getSize(size);
        watcher.edgeView.layout(0, 0, 1, 100);
        // A view height of the display minus the status bar reads as 0, and the full display
        // height reads as 3.
        watcher.edgeView.layout(0, 0, 1, size.y - statusBar);
        assertEquals(0, host.prefs.getInt("window_status", -1));
        watcher.edgeView.layout(0, 0, 1, size.y);
        assertEquals(3, host.prefs.getInt("window_status", -1));
        watcher.edgeView.layout(0, 0, 1, size.y - 1);
        // The result for one pixel short is read only after 500 ms of looper time, unlike the two
        // readings above.
        host.run(500);
        assertEquals(2, host.prefs.getInt("window_status", -1));
    }

    @Test
    public void theTileStartsTheShortcutOrStopsTheButton() throws Exception {
        // Built directly, since Host only handles services that the app starts. The first click,
        // with no button running, activates the tile and opens the shortcut.
        QuickSettingTileService tile = Robolectric.buildService(QuickSettingTileService.class).create().get();
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(Capture_shortcut.class.getName(), nextActivity());

        host.startFromMainScreen();
        // With the button running, the click deactivates the tile and stops the service.
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        host.run(400);
        assertFalse(host.running(CaptureButtonService.class));
    }

    @Test
    public void theCaptureExplanationClosesOnItsButtonOrBack() throws Exception {
        host.app.startService(new Intent(host.app, ScreenPermissionSetsumeiService.class));
        host.run(10);
        ScreenPermissionSetsumeiService explanation = host.service(ScreenPermissionSetsumeiService.class);
        // Starting the explanation records that it has been shown and attaches its overlay to a
        // parent.
        assertTrue(host.prefs.getBoolean("screen_permission_setsumeizumi", false));
        assertNotNull(explanation.overlayView.getParent());
        explanation.closeButton.performClick();
        host.run(10);
        assertFalse(host.running(ScreenPermissionSetsumeiService.class));

        host.app.startService(new Intent(host.app, ScreenPermissionSetsumeiService.class));
        host.run(10);
        // The second instance is closed with the back key instead of the button.
        host.service(ScreenPermissionSetsumeiService.class).overlayView
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(10);
        assertFalse(host.running(ScreenPermissionSetsumeiService.class));
    }

    @Test
    public void theNotificationSettingsOpenForTheServicesChannel() {
        Robolectric.buildActivity(NotifiSettingActivity100.class).setup();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings screen opens on the services' channel id, "my_channel_id_0111111".
        assertEquals("my_channel_id_0111111", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
