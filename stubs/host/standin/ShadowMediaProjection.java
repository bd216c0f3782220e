/*
 * Stand-in for the screen-capture device: a projection whose virtual display mirrors the app
 * windows on screen into the given surface, one frame after the display is created (a real
 * display sends its first frame the same way, after the caller has set up its reader).
 * Registered for the tests and the start in robolectric.properties.
 */
package standin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private boolean stopped = false;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl) {
    }

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        // Only this one frame is drawn, where a real projection keeps mirroring; flags, callback
        // and handler are ignored, and the returned display gets no surface.
        new Handler(Looper.getMainLooper()).post(() -> drawFrame(surface, width, height));
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        return displayManager.createVirtualDisplay(name, width, height, dpi, null, 0);
    }

    @Implementation
    protected void stop() {
        stopped = true;
    }

    /** Draws the application windows that are shown, scaled to the display, over white. */
    private void drawFrame(Surface surface, int width, int height) {
        if (stopped || !surface.isValid()) {
            return;
        }
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.WHITE);
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            int type = params.get(i).type;
            if (type > WindowManager.LayoutParams.LAST_APPLICATION_WINDOW || view.getWidth() == 0 || view.getHeight() == 0) {
                continue;
            }
            canvas.save();
            canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
            view.draw(canvas);
            canvas.restore();
        }
        surface.unlockCanvasAndPost(canvas);
    }
}
