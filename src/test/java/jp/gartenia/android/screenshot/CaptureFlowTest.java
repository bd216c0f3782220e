/*
 * Runs a capture from start to end twice: once from the main screen's start button and once from
 * the shortcut activity. Each run feeds back the user's consent and lets Host start
 * CaptureButtonService and run its overlay. It then taps the capture button and waits for the save
 * flag in the "swipe" preferences. Last, it checks the file that the MediaStoreProvider recorded.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import jp.gartenia.android.screenshot_trial.R;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureFlowTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a new Host, and its constructor
     * cancels the timers of the services the last test left behind.
     */
    private final Host host = new Host();
    private MediaStoreProvider store;

    @Before
    public void setUp() {
        // Overlays are allowed here, so the service can show its button; CaptureRulesTest checks
        // the case where they are not.
        ShadowSettings.setCanDrawOverlays(true);
        store = MediaStoreProvider.install();
    }

    /**
     * The down and the up share one downTime, and the up comes 50 ms later. Giving it a different
     * position lets a tap carry a small slip, for example 10,10 to 12,12, which is still under the
     * 20-pixel drag threshold.
     */
    static void tap(View view, float x, float y, float upX, float upY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    @Test
    public void startButtonThenTapSavesAScreenshot() throws Exception {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Creates the folder named in the preferences, so the save lands in a folder that already
        // exists, which the later comment relies on.
        new File(host.prefs.getString("dir_name", "")).mkdirs();
        View start = main.findViewById(R.id.main_start);
        // A solid blue makes the button easy to find by its pixels in the saved image.
        start.setBackgroundColor(Color.BLUE);
        start.performClick();
        // The click asks for the capture consent with startActivityForResult; passing back
        // RESULT_OK with an empty Intent plays the part of the user's agreement.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // The 2000 ms limit is wall time; the 400 ms that follow run on the looper's clock and let
        // the overlay appear.
        host.runUntil(() -> host.running(CaptureButtonService.class), 2000);
        CaptureButtonService buttons = host.service(CaptureButtonService.class);
        host.run(400);
        assertEquals(View.VISIBLE, buttons.zentaiLayout.getVisibility());

        tap(buttons.button1Layout, 10, 10, 12, 12);
        host.runUntil(() -> host.prefs.getBoolean("capture_hozon_kanryou", false), 5000);
        // A save into the existing folder counts as done: the failure path's swipe flag stays off.
        host.run(100);
        assertFalse(host.prefs.getBoolean("capture_swipe_yuukou_ok", true));

        File saved = store.files().get(0);
        assertTrue(host.prefs.getString("capture_uri", "").endsWith(saved.getName()));
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // 320 by 470 is the whole screen with nothing cropped, so screen coordinates index the
        // bitmap directly.
        assertEquals(320, bitmap.getWidth());
        assertEquals(470, bitmap.getHeight());
        // The screen on display, at its place: blue just inside the button's corner, white just above it.
        int[] at = new int[2];
        // For the point 4 pixels above to lie in the image, the button must sit at least 4 pixels
        // below the top of the screen, or getPixel throws.
        start.getLocationOnScreen(at);
        int inside = bitmap.getPixel(at[0] + 4, at[1] + 4);
        int above = bitmap.getPixel(at[0] + 4, at[1] - 4);
        // Thresholds rather than exact colours leave room for small colour shifts in the saved
        // image.
        assertTrue(Color.blue(inside) > 200 && Color.red(inside) < 60 && Color.green(inside) < 60);
        assertTrue(Color.red(above) > 200 && Color.green(above) > 200 && Color.blue(above) > 200);
    }

    @Test
    public void shortcutThenTapSavesAScreenshot() throws Exception {
        // The main screen is built and then dropped; only the effects of its setup carry into the
        // shortcut run.
        Robolectric.buildActivity(MainActivity2.class).setup();
        Capture_shortcut shortcut = Robolectric.buildActivity(Capture_shortcut.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(shortcut).getNextStartedActivityForResult();
        shadowOf(shortcut).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        host.runUntil(() -> host.running(CaptureButtonService.class), 2000);
        host.run(400);
        tap(host.service(CaptureButtonService.class).button1Layout, 10, 10, 10, 10);
        host.runUntil(() -> host.prefs.getBoolean("capture_hozon_kanryou", false), 5000);
        assertTrue(host.prefs.getBoolean("by_shortcut", false));
        assertEquals(470, BitmapFactory.decodeFile(store.files().get(0).getPath()).getHeight());
        // The application keeps the captured bitmap as well, and its height matches the saved
        // file.
        assertEquals(470, ((AnalyticsApplication) host.app).getCapturedBitmap().getHeight());
    }
}
