/*
 * Answers, one static check per permission, whether this app holds it, and combines the requested
 * checks in isPermissionNeeded. Several checks are version-gated, so a permission that does not
 * exist on the running API level counts as held. Also builds the low-priority foreground
 * notification used while a permission screen is open, and opens the accessibility settings. The
 * overlay fields are plain shared state that the guide reads and writes directly.
 */
package permission;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * The permission checks of the permission guide (MP_PermissionActivity and
 * MP_PermissionAutobackService), one per step.
 */
public class PermissionHelper {

    /**
     * Cached overlay state that MP_PermissionActivity keeps from its AppOpsManager watch, and the
     * time it last turned true.
     */
    public static boolean overlayGranted = false;
    public static long overlayGrantedTime = 0;

    /**
     * One channel id for every builder, so repeated calls reuse the same channel.
     */
    private static final String CHANNEL_ID = "mp_permission_channel";

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean hasUsagePermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts. MODE_DEFAULT and MODE_IGNORED both read as not granted.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasWriteSettingsPermission(Context context) {
        return Settings.System.canWrite(context);
    }

    public static boolean hasStoragePermission(Context context) {
        // A normal runtime permission is answered by isGranted.
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission from API 31; below that it is granted at install.
     */
    public static boolean hasBluetoothPermission(Context context) {
        return Build.VERSION.SDK_INT < 31 || isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * All-files access exists from API 30; below that storage is covered by the storage step.
     */
    public static boolean hasManageStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
    }

    /**
     * True when an enabled accessibility service belongs to the given package (or component).
     */
    public static boolean hasAccessPermission(Context context, String pkg) {
        // The setting is a colon-separated list of component names of the form package/class, or
        // null when none are enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A missing setting, or a null or empty package, is never treated as enabled.
        if (enabled == null || pkg == null || pkg.isEmpty()) {
            return false;
        }
        for (String service : enabled.split(":")) {
            // The slash keeps a shorter package from matching a longer one. With "a.b/.S:c.d/.T",
            // the package "c.d" matches the second entry, but "c" matches neither.
            if (service.equals(pkg) || service.startsWith(pkg + "/")) {
                return true;
            }
        }
        return false;
    }

    public static void openAccessSettings(Context context, String pkg) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets a service or application context start the settings screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True while any requested permission is still missing.
     */
    public static boolean isPermissionNeeded(Context context, boolean overlay, boolean usage, boolean system,
                                             boolean storage, boolean location, boolean bluetooth,
                                             boolean manageStorage, boolean access, String pkg) {
        // Only flags passed as true are checked, and evaluation stops at the first missing
        // permission. With every flag false, the result is false.
        return (overlay && !hasOverlayPermission(context))
                || (usage && !hasUsagePermission(context))
                || (system && !hasWriteSettingsPermission(context))
                || (storage && !hasStoragePermission(context))
                || (location && !hasLocationPermission(context))
                || (bluetooth && !hasBluetoothPermission(context))
                || (manageStorage && !hasManageStoragePermission(context))
                || (access && !hasAccessPermission(context, pkg));
    }

    /**
     * The foreground notification of MP_PermissionAutobackService.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel again with the same id is allowed, so the builder can be called
            // each time the service starts.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // Below API 26, the channel id is ignored and the minimum priority alone sets how quiet
        // the notification is. The icon and title are the app's own.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
