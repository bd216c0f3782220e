package jp.gartenia.android.screenshot;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

/**
 * Checks shared by the activities and services: which services run, whether the overlay can be
 * drawn, and whether the main screen has done its first-start setup.
 */
public class ServiceUtils {

    /**
     * Set when the overlay permission is seen granted after MainActivity2 sent the user to the
     * settings page; PermissionAutobackService then brings the main screen back.
     */
    static boolean permissionGranted = false;

    /**
     * Compares the simple class name, e.g. "CaptureButtonService", with this app's running
     * services.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26 getRunningServices returns only the caller's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            String className = info.service.getClassName();
            // The part after the last dot is compared. A name with no dot is compared whole, and
            // equal simple names in different packages both match.
            if (serviceName.equals(className.substring(className.lastIndexOf('.') + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while drawing over other apps is not allowed, so no overlay can be shown.
     */
    public static boolean isRestricted(Context context) {
        return !Settings.canDrawOverlays(context);
    }

    /**
     * True until MainActivity2 has stored the display measures that the capture reads.
     */
    public static boolean shouldOpenMainActivity(Context context) {
        // metrics_width is written only in MainActivity2's first-start setup.
        return !context.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS).contains("metrics_width");
    }
}
