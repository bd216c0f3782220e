/*
 * Classifies each change in this view's own height against the display size and reports the result
 * to a single listener. On every resize after the first layout, it compares the height with the
 * display height with and without the status bar, and with the real display height. The first
 * match triggers onPartialSize, onFullScreenSize or onLandscapeSize; otherwise a delayed
 * onSizePending follows. A "notch" flag in the "swipe" preferences switches to a tolerance-based
 * comparison that adjusts for the status bar in portrait.
 */
package app.screenshot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ScreenEdgeView extends View {
    private OnScreenSizeChangedListener listener;
    /**
     * Bound to the looper of the thread that builds the view; it carries the delayed pending
     * callbacks.
     */
    private final Handler handler = new Handler();
    private SharedPreferences prefs = null;

    Context context;

    public ScreenEdgeView(Context context) {
        super(context);
        this.context = context;
    }

    @SuppressLint("NewApi")
    private Point getRealSize() {
        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point(0,0);
        display.getRealSize(size);

        return size;
    }

    @SuppressLint("NewApi")
    private Point getSize() {
        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        // The preferences are loaded here, so getSize must run before onSizeChanged reads the
        // notch flag.
        prefs = context.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        display.getSize(size);

        return size;
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getContext().getResources().
                getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, leaving the height at 0.
        if (resourceId > 0) {
            result = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // An old height of 0 marks the first layout, with no earlier size to compare.
        if (oldh == 0) return;

        if (this.listener == null) return;

        // Clears any retry from an earlier change, so only the latest size can lead to
        // onSizePending.
        handler.removeCallbacksAndMessages(null);

        Point size = getSize();

        if (prefs.getBoolean("notch", false)) {
            boolean landCheck = false;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                landCheck = true;
            }
            int ss = size.y;
            if (!landCheck) {
                h = h + getStatusBarHeight();
                // In portrait the status bar is added once to the view height and twice to the
                // display height, and the check below takes one off again.
                ss = ss + getStatusBarHeight() + getStatusBarHeight();
            }
            // In portrait this means partial when the view is within 10 px of the display height:
            // size.y 1920, bar 60, view 1915 gives h 1975 against 1980, inside 1965..1985.
            if ((h - 10) <= (ss - getStatusBarHeight()) && (ss - getStatusBarHeight()) <= (h + 10)) {
                this.listener.onPartialSize();
            }
            else if (h == getRealSize().y){
                this.listener.onFullScreenSize();
            }
            else if (h == ss){
                this.listener.onLandscapeSize();
            }
            else{
                // No size matched, so pending is reported after 500 ms.
                handler.postDelayed(() -> {
                    this.retryNotchSizeCheck();
                }, 500);
            }
        }
        else {
            // Without the notch flag, matches are exact, with partial meaning the display height
            // minus the status bar.
            if (h == size.y - getStatusBarHeight()) {
                this.listener.onPartialSize();
            } else if (h == getRealSize().y){
                this.listener.onFullScreenSize();
            } else if (h == size.y){
                this.listener.onLandscapeSize();
            } else {
                 handler.postDelayed(() -> {
                    this.retrySizeCheck();
                }, 500);
            }
          }
    }

    private void retryNotchSizeCheck() {
        this.listener.onSizePending();
    }

    private void retrySizeCheck() {
        this.listener.onSizePending();
    }

    /**
     * While no listener is set, onSizeChanged returns early and nothing is reported.
     */
    public void setOnScreenSizeChangedListener(OnScreenSizeChangedListener listener) {
        this.listener = listener;
    }

}
