/*
 * A started service that polls every 500 ms, on the thread that started it, until PermissionHelper
 * reports a requested permission as granted. It then cancels its timer, clears permissionCheckDone
 * and opens MP_PermissionActivity in a new task. onStartCommand copies boolean extras into fields
 * that the timer task reads. Only the first true flag in a fixed order is checked: overlay, usage,
 * system, storage, location, bluetooth, manage storage, access. startWatching replaces any earlier
 * timer, and onDestroy cancels it. On Android O and later the service runs in the foreground with
 * a notification built by PermissionHelper.
 */
package jp.gartenia.android.lib_mypermission;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import permission.PermissionHelper;

@SuppressLint("NewApi")
public class MP_PermissionAutobackService extends Service {

    /**
     * Set from the intent extras in onStartCommand. The poller checks them in declaration order
     * and acts on the first one that is true, so later flags are ignored while an earlier one is
     * set.
     */
    boolean overlayRequested = false;
    boolean usageRequested = false;
    boolean systemRequested = false;
    boolean storageRequested = false;
    boolean locationRequested = false;
    boolean bluetoothRequested = false;
    boolean manageStorageRequested = false;
    boolean accessRequested = false;
    /**
     * Package name passed to hasAccessPermission; never null after onStartCommand, and empty when
     * the extra is absent.
     */
    String accessPackage = "";

    /**
     * Null when no poll is running; cleared on success and in onDestroy.
     */
    Timer timer;
    /**
     * Created in startWatching on the calling thread, so each check posted to it runs there.
     */
    Handler handler;
    /**
     * Set to this service in onStartCommand; every permission check except overlay reads it.
     */
    Context context;

    /**
     * This class only ever sets it, to false, when a requested permission is found granted.
     */
    static boolean permissionCheckDone;

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later the service runs in the foreground under notification id 111111,
        // the same id CaptureLinkService uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(111111, PermissionHelper
                    .createNotificationBuilder(getApplicationContext()).build());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops polling if the service is destroyed before the permission is granted.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    // The service is starting, due to a call to startService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        // Missing extras default to false. An intent with none of these set makes every tick do
        // nothing until the service is destroyed or restarted.
        overlayRequested = (intent.getBooleanExtra("overlay", false));
        usageRequested = (intent.getBooleanExtra("usage", false));
        systemRequested = (intent.getBooleanExtra("system", false));
        storageRequested = (intent.getBooleanExtra("storage", false));
        locationRequested = (intent.getBooleanExtra("location", false));
        bluetoothRequested = (intent.getBooleanExtra("bluetooth", false));
        manageStorageRequested = (intent.getBooleanExtra("manage_external_storage", false));
        accessRequested = (intent.getBooleanExtra("access", false));
        accessPackage = intent.getStringExtra("access_package");
        if (accessPackage == null) {
            accessPackage = "";
        }
        // Starting again cancels the earlier timer, so only one poller runs.
        startWatching();
        // If the process is killed, the system does not restart the service, so polling is not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    public void startWatching() {
        try {
            // The Timer calls run() on its own background thread, so checks are handed to this
            // handler to run on the thread that called startWatching.
            handler = new Handler();
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // First check at once (delay 0), then every 500 ms. For example, a grant made 1.2 s
            // after start is seen on the tick at about 1.5 s.
            timer.schedule
                    (new TimerTask() {
                         @Override
                         public void run() {
                             handler.post(this::checkPermissionAndLaunch);
                         }

                         // Each branch follows the same steps when its permission is granted:
                         // reset the flag, end polling, launch the activity.
                         private void checkPermissionAndLaunch() {
                             try {
                                 if (overlayRequested) {
                                     // Overlay state is read from a static field of
                                     // PermissionHelper rather than queried with a context.
                                     if (PermissionHelper.overlayGranted) {
                                         // Cancelling and clearing the timer ends polling;
                                         // startWatching must be called again to resume it.
                                         permissionCheckDone = false;
                                         if (timer != null) {
                                             timer.cancel();
                                             timer = null;
                                         }
                                         Intent i = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                         // FLAG_ACTIVITY_NEW_TASK is required to start an activity
                                         // from a Service context.
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }
                                 } else if (usageRequested) {
                                     if (PermissionHelper.hasUsagePermission(context)) {
                                         permissionCheckDone = false;
                                         if (timer != null) {
                                             timer.cancel();
                                             timer = null;
                                         }
                                         Intent i = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }
                                 } else if (systemRequested) {
                                     if (PermissionHelper.hasWriteSettingsPermission(context)) {
                                         permissionCheckDone = false;
                                         if (timer != null) {
                                             timer.cancel();
                                             timer = null;
                                         }
                                         Intent i = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }
                                 } else if (storageRequested) {
                                     if (PermissionHelper.hasStoragePermission(context)) {
                                         permissionCheckDone = false;
                                         if (timer != null) {
                                             timer.cancel();
                                             timer = null;
                                         }
                                         Intent i = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }
                                 } else if (locationRequested) {
                                     if (PermissionHelper.hasLocationPermission(context)) {
                                         permissionCheckDone = false;
                                         if (timer != null) {
                                             timer.cancel();
                                             timer = null;
                                         }
                                         Intent i = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }
                                 } else if (bluetoothRequested) {
                                     if (PermissionHelper.hasBluetoothPermission(context)) {
                                         permissionCheckDone = false;
                                         if (timer != null) {
                                             timer.cancel();
                                             timer = null;
                                         }
                                         Intent i = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }
                                 } else if (manageStorageRequested) {
                                     if (PermissionHelper.hasManageStoragePermission(context)) {
                                         permissionCheckDone = false;
                                         if (timer != null) {
                                             timer.cancel();
                                             timer = null;
                                         }
                                         Intent i = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }
                                 } else if (accessRequested) {
                                     // Uses the package from the access_package extra, which is
                                     // empty if none was given.
                                     if (PermissionHelper.hasAccessPermission(context, accessPackage)) {
                                         permissionCheckDone = false;
                                         if (timer != null) {
                                             timer.cancel();
                                             timer = null;
                                         }
                                         Intent i = new Intent(getApplicationContext(), MP_PermissionActivity.class);
                                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                         startActivity(i);
                                     }
                                 }
                             } catch (Exception e1) {
                                 // Exceptions in a check are swallowed, so the timer keeps ticking
                                 // and the next check still runs.
                                 e1.getStackTrace();
                             }
                         }
                     }
                    , 0, 500);
        } catch (Exception e) {
            // A failure while setting up the timer is swallowed, leaving no poll running.
            e.getStackTrace();
        }
    }
}
