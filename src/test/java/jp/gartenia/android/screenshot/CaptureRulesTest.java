/*
 * Each test brings up CaptureButtonService through Host, either by a direct startService or by the
 * main screen's consent path. It then reads one rule back from the preferences, from the
 * activities that were started, or from the decoded size of the saved file. capture() fixes a 320
 * by 470 real screen, a 24-pixel status bar and a 48-pixel navigation bar. It then varies the
 * orientation, the measured height, window_status and the file format.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileInputStream;

import standin.MediaStoreProvider;

/**
 * The rules that the capture button rests on: the trial, the overlay permission, the drag
 * threshold, and the crop of the saved screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureRulesTest {
    /**
     * A new Host for each test; setUp gives the test a fresh store as well.
     */
    private final Host host = new Host();
    private MediaStoreProvider store;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        store = MediaStoreProvider.install();
    }

    /**
     * Skips the consent step. The queue of started activities is cleared after the main screen is
     * built, so the next one read is the one the service itself started.
     */
    private void startButtonServiceDirectly() throws InterruptedException {
        Robolectric.buildActivity(MainActivity2.class).setup();
        host.prefs.edit().putBoolean("by_shortcut", false).commit();
        shadowOf(host.app).clearNextStartedActivities();
        host.app.startService(new Intent(host.app, CaptureButtonService.class));
        host.run(400);
    }

    @Test
    public void pastTheTrialTheButtonSendsTheUserToTheMainScreen() throws Exception {
        // Eight days back, in milliseconds: 8 × 24 × 60 × 60 × 1000 = 691,200,000.
        host.prefs.edit().putLong("reviewtime2", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        startButtonServiceDirectly();
        // A null overlayView means the button was never shown; the user is sent to MainActivity2
        // instead.
        assertNull(host.service(CaptureButtonService.class).overlayView);
        assertEquals(MainActivity2.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionTheButtonSendsTheUserToTheMainScreen() throws Exception {
        startButtonServiceDirectly();
        // The first instance stops itself, and run(20) lets Host destroy it, so the next start
        // creates a new service that sees the revoked permission.
        host.service(CaptureButtonService.class).stopSelf();
        host.run(20);
        ShadowSettings.setCanDrawOverlays(false);
        host.app.startService(new Intent(host.app, CaptureButtonService.class));
        host.run(400);
        assertNull(host.service(CaptureButtonService.class).overlayView);
        assertEquals(MainActivity2.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends a single event, with downTime equal to eventTime, straight to the capture button's
     * layout.
     */
    private static void touch(CaptureButtonService service, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        service.button1Layout.dispatchTouchEvent(event);
    }

    @Test
    public void aMoveOverTwentyPixelsDragsAndOneOfTwentyTaps() throws Exception {
        CaptureButtonService buttons = host.startFromMainScreen();
        touch(buttons, MotionEvent.ACTION_DOWN, 100, 100);
        // dx is 21, which is over 20, so this is a drag. The stored position moves by 21 and -10,
        // and no capture starts.
        touch(buttons, MotionEvent.ACTION_MOVE, 121, 90);
        touch(buttons, MotionEvent.ACTION_UP, 121, 90);
        assertEquals(21, host.prefs.getInt("params_x_capture", 0));
        assertEquals(-10, host.prefs.getInt("params_y_capture", 0));
        assertFalse(buttons.finishing);

        touch(buttons, MotionEvent.ACTION_DOWN, 100, 100);
        // A move of exactly 20 in x and -20 in y is still a tap. The button fades to alpha 0 for
        // the capture, and the saved x stays at 21.
        touch(buttons, MotionEvent.ACTION_UP, 120, 80);
        assertTrue(buttons.finishing);
        assertEquals(0f, buttons.zentaiLayout.getAlpha(), 0f);
        assertEquals(21, host.prefs.getInt("params_x_capture", 0));
    }

    /** Captures with the given measures and window state, and returns the saved file. */
    private File capture(String qualifiers, int metricsHeight, int windowStatus, boolean jpg) throws Exception {
        // The qualifiers set the orientation before the main screen is built.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Robolectric.buildActivity(MainActivity2.class).setup();
        // window_status follows the test names below: 0 shows both bars, 1 hides the status bar, 2
        // hides the navigation bar, and 3 is full screen.
        host.prefs.edit().putInt("metrics_width", 320).putInt("metrics_height", metricsHeight)
                .putInt("real_width", 320).putInt("real_height", 470)
                .putInt("status_bar_size", 24).putInt("navigation_size", 48)
                .putBoolean("status_bar_cut", true).putBoolean("navigation_bar_cut", true)
                .putInt("window_status", windowStatus).putBoolean("capture_save_jpg", jpg).commit();
        CaptureButtonService buttons = host.startFromMainScreen();
        CaptureFlowTest.tap(buttons.button1Layout, 10, 10, 10, 10);
        // Waits for both the done flag and a recorded file before reading files().get(0).
        host.runUntil(() -> host.prefs.getBoolean("capture_hozon_kanryou", false) && !store.files().isEmpty(), 5000);
        return store.files().get(0);
    }

    private static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read; decodeFile returns null but fills
        // outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[] {options.outWidth, options.outHeight};
    }

    @Test
    public void bothBarsShownCutsTheStatusBarAtTopAndTheNavigationBarAtBottom() throws Exception {
        // 470 - 24 - 48 = 398, so the file should be 320x398.
        assertEquals(320 + "x" + (470 - 24 - 48), sizeText(capture("port", 470, 0, true)));
    }

    @Test
    public void hiddenStatusBarCutsOnlyTheNavigationBar() throws Exception {
        // 470 - 48 = 422 rows remain.
        assertEquals(320 + "x" + (470 - 48), sizeText(capture("port", 470, 1, true)));
    }

    @Test
    public void hiddenNavigationBarCutsOnlyTheStatusBar() throws Exception {
        // 470 - 24 = 446 rows remain.
        assertEquals(320 + "x" + (470 - 24), sizeText(capture("port", 470, 2, true)));
    }

    @Test
    public void fullScreenCutsNothingAndSavesPngWhenAsked() throws Exception {
        File file = capture("port", 470, 3, false);
        assertEquals("320x470", sizeText(file));
        assertTrue(file.getName().endsWith(".png"));
        try (FileInputStream in = new FileInputStream(file)) {
            // 0x89 followed by 'P' opens the PNG signature, which shows the file really is PNG and
            // not just named that way.
            assertEquals(0x89, in.read());
            assertEquals('P', in.read());
        }
    }

    @Test
    public void shorterMeasuredHeightTrimsTheLetterboxFromTheSides() throws Exception {
        // A height of 450 of 470 real pixels leaves ceil(20 / 470 * 320 / 2) = 7 pixels each side.
        assertEquals((320 - 14) + "x" + 450, sizeText(capture("port", 450, 3, true)));
    }

    @Test
    public void landscapeCutsTheStatusBarAtTopAndTheNavigationBarAtTheSide() throws Exception {
        // In landscape the navigation bar takes 48 off the width, 470 to 422, and the status bar
        // takes 24 off the height, 320 to 296.
        assertEquals((470 - 48) + "x" + (320 - 24), sizeText(capture("land", 470, 0, true)));
    }

    /**
     * Comparing "WxH" strings makes a failure show both sides at once.
     */
    private static String sizeText(File file) {
        int[] size = size(file);
        return size[0] + "x" + size[1];
    }
}
