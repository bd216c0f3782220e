/*
 * Follows what happens after a capture through a shared Host that starts services, runs them for
 * given times and reports which are running: the saving animation and its preview, the thumbnail
 * and its gestures, the viewer of the last screenshot, and the notification that changes with each
 * step. Several tests first build MainActivity2, whose onCreate fills the static Application and
 * projection manager that the services read. Bitmaps are placed in AnalyticsApplication directly,
 * so no real screen capture is needed.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import standin.MediaStoreProvider;

/**
 * What follows a capture: the animation, the thumbnail, the viewer and the notification controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfterCaptureTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void afterSavingTheAnimationShowsThePreviewThenRestartsTheButtonAndTheThumbnail() throws Exception {
        MediaStoreProvider.install();
        CaptureButtonService buttons = host.startFromMainScreen();
        CapturingAnimationService animation = host.service(CapturingAnimationService.class);
        // A tap with no movement, at the same point from start to end.
        CaptureFlowTest.tap(buttons.button1Layout, 10, 10, 10, 10);
        host.runUntil(() -> animation.previewImage != null && animation.previewImage.getDrawable() != null, 5000);
        Bitmap preview = ((BitmapDrawable) animation.previewImage.getDrawable()).getBitmap();
        // The preview draws the bitmap that the application holds as the capture.
        assertEquals(((AnalyticsApplication) host.app).getCapturedBitmap(), preview);
        ImageView view = animation.previewImage;
        host.runUntil(() -> view.getVisibility() == View.VISIBLE, 2000);
        // The drawable bounds are mapped through the image matrix and the view scale. The
        // displayed width over height must match the bitmap's within 0.01, so the preview is not
        // stretched.
        RectF shown = new RectF(view.getDrawable().getBounds());
        view.getImageMatrix().mapRect(shown);
        assertEquals((float) preview.getWidth() / preview.getHeight(),
                shown.width() * view.getScaleX() / (shown.height() * view.getScaleY()), 0.01f);
        // The timer thread starts the button and stops the animation between two of the host's rounds.
        host.runUntil(() -> !host.running(CapturingAnimationService.class) && host.running(CaptureButtonService.class), 5000);
        // Once the animation has stopped, the thumbnail, the saved flag and LayerService2 are all
        // expected too.
        assertTrue(host.running(CaptureLinkService.class));
        assertTrue(host.prefs.getBoolean("capture_hozon_kanryou", false));
        assertTrue(host.running(LayerService2.class));
    }

    /** The thumbnail service showing the captured bitmap, as the main screen's capture leaves it. */
    private CaptureLinkService thumbnail() throws InterruptedException {
        // onCreate on an empty preferences file starts MainIntroActivity, which is why started
        // activities are cleared below.
        Robolectric.buildActivity(MainActivity2.class).setup();
        // by_shortcut false is the value that MainActivity2 writes after its own consent.
        host.prefs.edit().putBoolean("by_shortcut", false).commit();
        ((AnalyticsApplication) host.app).setCapturedBitmap(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        shadowOf(host.app).clearNextStartedActivities();
        host.app.startService(new Intent(host.app, CaptureLinkService.class));
        host.run(20);
        return host.service(CaptureLinkService.class);
    }

    @Test
    public void aFlickOfOverEightyPixelsInAnyDirectionDismissesTheThumbnail() throws Exception {
        // Each end point lies 81 pixels from the start in one direction, just over the 80 in the
        // test name.
        float[][] flicks = {{181, 100}, {19, 100}, {100, 181}, {100, 19}};
        for (float[] to : flicks) {
            CaptureLinkService link = thumbnail();
            CaptureFlowTest.tap(link.overlayView, 100, 100, to[0], to[1]);
            // After the run, the thumbnail service is gone and no screen was opened.
            host.run(450);
            assertFalse(host.running(CaptureLinkService.class));
            assertNull(shadowOf(host.app).getNextStartedActivity());
        }
    }

    @Test
    public void aTapOpensTheScreenshotAndAMiddleMoveDoesNothingUntilTheThumbnailTimesOut() throws Exception {
        CaptureLinkService link = thumbnail();
        // A 50-pixel move is under the flick distance, so the thumbnail stays until the 5000 ms
        // run lets it time out.
        CaptureFlowTest.tap(link.overlayView, 100, 100, 150, 100);
        host.run(450);
        assertTrue(host.running(CaptureLinkService.class));
        host.run(5000);
        assertFalse(host.running(CaptureLinkService.class));

        link = thumbnail();
        // This short diagonal move still counts as a tap and opens the viewer.
        CaptureFlowTest.tap(link.overlayView, 100, 100, 120, 80);
        assertEquals(NotifiCaptureKakuninActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theViewerOpensTheLastScreenshotThroughTheFileProvider() {
        // capture_uri holds a plain path under external storage, and the viewer is expected to
        // turn it into a content URI of the app's provider under "external".
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/20260101_120000.jpg");
        host.prefs.edit().putString("capture_uri", shot.getPath()).commit();
        NotifiCaptureKakuninActivity viewer = Robolectric.buildActivity(NotifiCaptureKakuninActivity.class).setup().get();
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer sends the JPEG type with the URI and finishes itself after starting the view.
        assertEquals("image/jpeg", view.getType());
        assertEquals(Uri.parse("content://jp.gartenia.android.screenshot_trial.provider/external/Pictures/Screenshots/20260101_120000.jpg"), view.getData());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void withoutALastScreenshotTheViewerOpensNothing() {
        // With no capture_uri stored, the viewer starts nothing but still finishes.
        NotifiCaptureKakuninActivity viewer = Robolectric.buildActivity(NotifiCaptureKakuninActivity.class).setup().get();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertTrue(viewer.isFinishing());
    }

    private Notification notification(int id) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void theNotificationControlsFollowTheCapture() throws Exception {
        Robolectric.buildActivity(MainActivity2.class).setup();
        // The flags are set as onActivityResult leaves them after a consent.
        host.prefs.edit().putBoolean("by_shortcut", false).putBoolean("capture_button_service_syuuryoutyuu", false).commit();
        ((AnalyticsApplication) host.app).setCapturedBitmap(Bitmap.createBitmap(32, 47, Bitmap.Config.ARGB_8888));
        host.app.startService(new Intent(host.app, LayerService2.class));
        host.run(20);
        // All services share notification 333. LayerService2 shows text te96 with one action.
        assertEquals(host.app.getString(jp.gartenia.android.screenshot_trial.R.string.te96),
                notification(333).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notification(333).actions.length);

        host.app.startService(new Intent(host.app, NotifiCaptureHozontyuuService.class));
        host.run(20);
        assertEquals(host.app.getString(jp.gartenia.android.screenshot_trial.R.string.te134),
                notification(333).extras.getString(Notification.EXTRA_TEXT));
        // NotifiCaptureHozontyuuService changes the text to te134 and stops itself.
        assertFalse(host.running(NotifiCaptureHozontyuuService.class));

        host.app.startService(new Intent(host.app, NotifiCaptureKakuninService.class));
        host.run(20);
        // After NotifiCaptureKakuninService, the notification has two actions and carries a
        // picture.
        assertEquals(2, notification(333).actions.length);
        assertNotNull(notification(333).extras.get(Notification.EXTRA_PICTURE));

        host.app.startService(new Intent(host.app, NotifiDeleteService.class));
        host.run(20);
        // NotifiDeleteService ends LayerService2 itself.
        assertFalse(host.running(LayerService2.class));
    }
}
