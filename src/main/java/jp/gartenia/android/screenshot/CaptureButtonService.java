/*
 * Shows a draggable two-button overlay that captures the screen through a MediaProjection, crops
 * the frame, saves it as JPEG or PNG and may upload it to Dropbox and Google Drive. onStartCommand
 * checks ServiceUtils.isRestricted, a stored time window and a reachable launcher activity, then
 * starts and binds CapturingAnimationService, inflates the overlay and wires the buttons. A tap on
 * the first button, or hideButton, hands off to the inner CaptureWorker, which builds an
 * ImageReader-backed virtual display, copies one frame, crops it on an executor thread, gives the
 * bitmap to the application object, saves it on a second executor thread, uploads it and stops the
 * service. The pieces share state through outer fields and the "swipe" SharedPreferences, whose
 * "by_shortcut" flag (default true) picks whether Capture_shortcut or MainActivity2 supplies the
 * projection, content resolver, display and application.
 */
package jp.gartenia.android.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import androidx.core.util.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.gartenia.android.screenshot_trial.R;

import app.screenshot.DriveUploader;
import app.screenshot.ScreenshotSaver;

import upload.AccessTokenHelper;
import upload.DropboxUploadTask;

/**
 * Service that is both started and bound: onBind hands out LocalBinder, and onUnbind returns true,
 * so a later bind reaches the empty onRebind instead of onBind.
 */
public class CaptureButtonService extends Service {
    /**
     * Root of the inflated overlay, found by R.id.zentai; setting its alpha to 0 hides both
     * buttons before a capture, and YoYo zooms it in on show and out on stop.
     */
    RelativeLayout zentaiLayout;
    RelativeLayout button1Layout;
    ImageView img1View;
    RelativeLayout button2Layout;
    /**
     * Stays null until onStartCommand passes the time check, so the ServiceUtils checks,
     * ScreenshotSaver calls and upload tasks that read it depend on that path having run first.
     */
    Context appContext;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Intent settingsIntent;
    /**
     * The flag is set when the bind is requested, before the connection callback fills the
     * reference, so capturingService can still be null while capturingBound is true; callers wrap
     * its use in try blocks.
     */
    private CapturingAnimationService capturingService;
    private boolean capturingBound = false;
    private final ServiceConnection capturingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            try {
                // If the binder is not a CapturingAnimationBinder the cast throws, the exception
                // is swallowed and capturingService stays unset.
                capturingService = ((CapturingAnimationService.CapturingAnimationBinder) service).getService();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            capturingService = null;
        }
    };
    private LayerService2 layerService;
    private boolean layerBound = false;
    /**
     * Binding to LayerService2 is a one-shot command: as soon as it connects, the callback calls
     * stopOverlay and unbinds again, so the binding never outlives that call.
     */
    private final ServiceConnection layerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            try {
                layerService = ((LayerService2.LayerBinder) service).getService();
                layerService.stopOverlay();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            try {
                // Runs in its own try so the unbind, and the reset of layerBound that lets
                // bindLayerService work again, happen even when stopOverlay threw.
                unbindLayerService();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            layerService = null;
        }
    };
    private CaptureLinkService captureLinkService;
    private boolean linkBound = false;
    /**
     * Same one-shot pattern for CaptureLinkService: connect, call stopCapture, unbind; unlike the
     * layer callback, the unbind here sits outside any try.
     */
    private final ServiceConnection linkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            try {
                captureLinkService = ((CaptureLinkService.LocalBinder) service).getService();
                captureLinkService.stopCapture();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            unbindCaptureLink();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            captureLinkService = null;
        }
    };
    ImageView img2View;
    Bitmap captureBitmap;
    ImageReader imageReader;
    VirtualDisplay virtualDisplay;
    Handler handler;
    /**
     * Picks the dimension order for the ImageReader, the virtual display and every crop; refreshed
     * in onStartCommand and onConfigurationChanged, and anything other than landscape counts as
     * portrait.
     */
    boolean portrait = true;
    /**
     * These five metrics are read from preferences at capture time; left at 0 they make
     * ImageReader.newInstance throw, which startCapture catches by stopping the service.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    int screenDensity = 0;
    int realWidth = 0;
    int realHeight = 0;
    /**
     * Set once by startSaving and not cleared anywhere in this class, so within one service
     * instance only the first available image leads to a save.
     */
    boolean saveStarted = false;
    private MediaProjection mediaProjection = null;
    /**
     * Set by stopCaptureButton and by a tap on the first button; once true, further stops and
     * first-button taps do nothing and the second button no longer starts
     * NotifiCaptureFinishService.
     */
    boolean finishing = false;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams overlayParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;
    /**
     * One id shared by the channel created for API 26 and later and by the notification builder,
     * so the foreground notification is posted on that channel.
     */
    String channelId = "my_channel_id_0111111";
    /**
     * Opened with MODE_MULTI_PROCESS in onStartCommand and again in onDestroy; it is null before
     * the first of these, so the touch listeners, stopCaptureButton and the worker must run after
     * onStartCommand.
     */
    private SharedPreferences prefs = null;
    private static final String SHARED_PREF_NAME = "swipe";
    private static final String TAG = "MainActivity";
    /**
     * False only when "wifi_tyuu_nomi_upload" is set and the Wi-Fi state is not enabling or
     * enabled; both the Dropbox and the Drive uploads test it.
     */
    boolean uploadAllowed = false;
    /**
     * Cleared when the launcher activity instance cannot be reached, in onStartCommand or in
     * startCapture; no code here sets it back to true, so later start commands on the same
     * instance skip setup.
     */
    boolean serviceActive = true;
    // バインダー取得
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        CaptureButtonService getService() {
            // ActivityからはServiceのインスタンスを取得
            return CaptureButtonService.this;
        }
    }

    // Foreground notification that opens the notification settings screen
    public void startForegroundNotification() {
        // On API 26 and later the channel must exist before a notification can be posted on it;
        // the minimum importance, disabled lights, vibration and badge keep the ongoing
        // notification as quiet as the platform allows.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription(getString(R.string.ff3));
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        try {
            notificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The builder uses the channel id on every API level; NotificationCompat ignores it below
        // API 26.
        notificationBuilder = new NotificationCompat.Builder(CaptureButtonService.this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        notificationBuilder.setContentTitle(getString(R.string.ff4));
        notificationBuilder.setContentText(getString(R.string.ff5));
        // Tapping the notification opens NotifiSettingActivity100 through a PendingIntent with
        // request code 0.
        settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
        notificationBuilder.setContentIntent(contentIntent);
        // onCreate calls this only on API 26 and later, so below that the service never enters the
        // foreground.
        startForeground(111111, notificationBuilder.build());
    }

    /**
     * Pops the overlay in after 100 ms and, 200 ms after that, brings MainActivity2 forward if the
     * preferences say it was showing.
     */
    public void showButtons() {
        new Handler().postDelayed(this::showButton, 100);
        new Handler().postDelayed(this::openMainActivity, 300);
    }

    /**
     * Makes the overlay transparent first so the buttons are invisible when the frame is taken,
     * then asks a running CaptureLinkService to stop at 750 ms and starts the capture at 1000 ms,
     * so the stop request goes out before the projection begins.
     */
    public void hideButton() {
        try {
            zentaiLayout.setAlpha(0f);
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        // startCapture from here
        new Handler().postDelayed(this::bindCaptureLinkIfRunning, 750);
        new Handler().postDelayed(this::startCapture, 1000);
    }

    /**
     * The view is made visible before the 200 ms zoom-in because YoYo only animates scale and
     * alpha, not visibility.
     */
    private void showButton() {
        zentaiLayout.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.ZoomIn)
                .duration(200)
                .playOn(zentaiLayout);
    }

    /**
     * Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; any failure,
     * including prefs still being null, is swallowed.
     */
    private void openMainActivity() {
        try {
            if (prefs.getBoolean("main_activity_hyoujityuu", false)) {
                Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    /**
     * Binds only when the service is already running, because BIND_AUTO_CREATE would otherwise
     * create CaptureLinkService just to tell it to stop.
     */
    private void bindCaptureLinkIfRunning() {
        if (ServiceUtils.isServiceRunning(appContext, "CaptureLinkService")) {
            if (!linkBound) {
                bindCaptureLink();
            }
        }
    }

    /**
     * Each capture uses a fresh CaptureWorker, so stride, path and file name start empty, while
     * the bitmap, projection, reader and flags live in the outer service and carry over.
     */
    private void startCapture() {
        new CaptureWorker().startCapture();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            portrait = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The foreground notification is only set up on API 26 and later; a failure there is
            // swallowed and the service continues without it.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundNotification();
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each release sits in its own try so a null display or projection, which happens when no
        // capture ran, does not skip the later cleanup steps.
        try {
            virtualDisplay.release();
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        try {
            mediaProjection.stop();
        } catch (Exception e1) {
            e1.getStackTrace();
        }

        try {
            // Reopens prefs because onDestroy can run without onStartCommand having assigned the
            // field, for example after a restricted start.
            prefs = getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_MULTI_PROCESS);
            // The whole unbind and overlay cleanup below runs only while the elapsed time since
            // "reviewtime2" is within the trial_period resource; outside it, the bindings and the
            // overlay window are left as they are.
            if (System.currentTimeMillis() - prefs.getLong("reviewtime2", 0) <= Integer.parseInt(getString(R.string.trial_period))) {
                try {
                    // The animation service was also started with startService, so unbinding alone
                    // would not end it; stopSelf is called on it first.
                    if (capturingBound) {
                        capturingService.stopSelf();
                        unbindCapturingService();
                    }
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    if (layerBound) {
                        unbindLayerService();
                    }
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    if (linkBound) {
                        unbindCaptureLink();
                    }
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Resets "hyoujityuu" to 0 for other components that read this shared
                    // preference file.
                    editor.putInt("hyoujityuu", 0);
                    editor.apply();
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    if (prefs.getBoolean("main_activity_hyoujityuu", false)) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    // Removes the overlay window added in onStartCommand; if it was never added,
                    // the exception is swallowed.
                    windowManager.removeView(overlayView);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restricted state sends the user to MainActivity2 and skips all setup, leaving the
        // service running with no overlay.
        if (ServiceUtils.isRestricted(this)) {
            Intent intent2 = new Intent(getApplicationContext(), MainActivity2.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent2);
        } else {
            prefs = getSharedPreferences(SHARED_PREF_NAME, Activity.MODE_MULTI_PROCESS);
            // Check whether required instances exist
            try {
                // A null instance from getInstance makes getApplication throw; that marks the
                // service inactive and stops it, because later steps need that activity for the
                // projection and the application object.
                if (!prefs.getBoolean("by_shortcut", true)) {
                    MainActivity2 main = MainActivity2.getInstance();
                    AnalyticsApplication app = (AnalyticsApplication) main.getApplication();
                } else {
                    Capture_shortcut main = Capture_shortcut.getInstance();
                    AnalyticsApplication app = (AnalyticsApplication) main.getApplication();
                }
            } catch (Exception e1) {
                serviceActive = false;
                stopSelf();
                e1.getStackTrace();
            }
            if (serviceActive) {
                // Check whether the trial period has expired or not.
                try {
                    // Example: if trial_period parses to 5000 and "reviewtime2" was stored 3000 ms
                    // ago, 3000 ≤ 5000 and setup proceeds; a missing key reads as 0, so the
                    // difference is the whole epoch time, and a non-numeric resource throws and is
                    // caught below with nothing done.
                    if (System.currentTimeMillis() - prefs.getLong("reviewtime2", 0) <= Integer.parseInt(getString(R.string.trial_period))) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Clears the end marker that stopCaptureButton sets, so other services see
                        // this service as running again.
                        editor.putBoolean("capture_button_service_syuuryoutyuu", false);
                        editor.apply();
                        appContext = getApplicationContext();
                        //check wifi
                        if (prefs.getBoolean("wifi_tyuu_nomi_upload", false)) {
                            WifiManager mWifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            int wifi = mWifi.getWifiState();
                            switch (wifi) {
                                case WifiManager.WIFI_STATE_DISABLING:
                                    uploadAllowed = false;
                                    break;
                                case WifiManager.WIFI_STATE_DISABLED:
                                    uploadAllowed = false;
                                    break;
                                case WifiManager.WIFI_STATE_ENABLING:
                                    uploadAllowed = true;
                                    break;
                                case WifiManager.WIFI_STATE_ENABLED:
                                    uploadAllowed = true;
                                    break;
                                case WifiManager.WIFI_STATE_UNKNOWN:
                                    uploadAllowed = false;
                                    break;
                            }
                        } else {
                            uploadAllowed = true;
                        }
                        // Starting the service before binding keeps it alive after
                        // unbindCapturingService, so it is still there to show the capture
                        // animation; onDestroy ends it with stopSelf.
                        if (!capturingBound) {
                            try {
                                if (Build.VERSION.SDK_INT >= 26) {
                                    startForegroundService(new Intent(getApplicationContext(), CapturingAnimationService.class));
                                } else {
                                    startService(new Intent(getApplicationContext(), CapturingAnimationService.class));
                                }
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                            bindCapturingService();
                        }
                        // check portrait mode
                        try {
                            portrait = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
                        } catch (Exception e1) {
                            e1.getStackTrace();
                        }
                        // A null inflater marks the first setup in this instance, so a repeated
                        // start command does not add a second overlay window or reattach
                        // listeners.
                        if (inflater == null) {
                            try {
                                inflater = LayoutInflater.from(this);
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                            try {
                                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                // Fills screenSize with the default display size in pixels.
                                windowManager.getDefaultDisplay().getSize(screenSize = new Point());
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }

                            try {
                                // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows
                                // over other apps; older levels use TYPE_SYSTEM_ALERT. Not
                                // focusable and not touch-modal let keys and touches outside the
                                // buttons reach the app below.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                            PixelFormat.TRANSLUCENT);
                                } else {
                                    overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                            PixelFormat.TRANSLUCENT);
                                }
                                // With centre gravity, x and y are offsets from the screen centre,
                                // which is the coordinate space the saved position uses.
                                overlayParams.gravity = Gravity.CENTER;
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                            try {
                                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                            try {
                                overlayView = inflater.inflate(R.layout.capture_button_detail, null);
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                            try {
                                windowManager.addView(overlayView, overlayParams);
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                            try {
                                zentaiLayout = overlayView.findViewById(R.id.zentai);
                                button1Layout = overlayView.findViewById(R.id.button1);
                                img1View = overlayView.findViewById(R.id.img1);
                                img2View = overlayView.findViewById(R.id.img2);
                                button2Layout = overlayView.findViewById(R.id.button2);
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                            // The saved position is restored only when the x key exists; y falls
                            // back to 0 if only x was stored.
                            if (prefs.contains("params_x_capture")) {
                                overlayParams.x = prefs.getInt("params_x_capture", 0);
                                overlayParams.y = prefs.getInt("params_y_capture", 0);
                                windowManager.updateViewLayout(overlayView, overlayParams);
                            }
                            // Listeners are attached 300 ms later, after the layout is added; both
                            // read overlayParams and windowManager set up above.
                            new Handler().postDelayed(this::attachTouchToButton1, 300);
                            new Handler().postDelayed(this::attachTouchToButton2, 300);
                            showButtons();
                            // Clears "muki_kirikaetyuu2" off the main thread; apply itself does
                            // not block.
                            new Thread(this::clearSwitchingFlag).start();
                        }
                    } else {
                        try {
                            Intent intent2 = new Intent(getApplicationContext(), MainActivity2.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent2);
                        } catch (Exception e1) {
                            e1.getStackTrace();
                        }
                    }
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service if it is killed, so a
        // capture needs a new start command.
        return START_NOT_STICKY;
    }

    /**
     * Guarded by finishing so a second call, or a call after the first button was tapped, does
     * nothing.
     */
    public void stopCaptureButton() {
        if (!finishing) {
            finishing = true;
            //set values for stopping other services
            SharedPreferences.Editor editor = prefs.edit();
            // Marks the service as ending in preferences for other services that read
            // "capture_button_service_syuuryoutyuu".
            editor.putBoolean("capture_button_service_syuuryoutyuu", true);
            editor.apply();
            if (!layerBound) {
                // The layer connection stops LayerService2's overlay and unbinds as soon as it
                // connects.
                bindLayerService();
            }
            if (ServiceUtils.isServiceRunning(appContext, "CaptureLinkService")) {
                if (!linkBound) {
                    bindCaptureLink();
                }
            }
            YoYo.with(Techniques.ZoomOut)
                    .duration(200)
                    .playOn(zentaiLayout);
            // stopSelf is posted at 200 ms and the LayerService3 start at 300 ms; both run on the
            // main looper, so the later one still fires after the stop request.
            new Handler().postDelayed(this::startNotificationService, 300);
            new Handler().postDelayed(this::stopSelfSafely, 200);
            // With "small_button" set, NotifiPhantomService is started with "hyouji" true unless
            // ScreenSizeService is running, and FloatButtonService is started in every case.
            if (prefs.getBoolean("small_button", false)) {
                try {
                    if (!ServiceUtils.isServiceRunning(appContext, "ScreenSizeService")) {
                        Intent stopIntent = new Intent(getApplicationContext(), NotifiPhantomService.class);
                        stopIntent.putExtra("hyouji", true);
                        stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(stopIntent);
                    }
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                startService(new Intent(getApplicationContext(), FloatButtonService.class));
            }
        }
    }

    /**
     * LayerService3 starts only when "notifi_pattern" is 1; the default of 2 skips it.
     */
    private void startNotificationService() {
        try {
            if (prefs.getInt("notifi_pattern", 2) == 1) {
                startService(new Intent(getApplicationContext(), LayerService3.class));
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    private void stopSelfSafely() {
        try {
            stopSelf();
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    /**
     * Run on its own thread from onStartCommand; the try catches the case where prefs is unusable.
     */
    private void clearSwitchingFlag() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("muki_kirikaetyuu2", false);
            editor.apply();
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchToButton1() {
        // Distinguishes drag from tap with a 20 px threshold on either axis. Example: down at
        // (100, 200) with the window at (0, 0), then a move to (125, 205): dx is 25 > 20, so the
        // window moves to (25, 5); an up at (110, 210) has dx 10 and dy 10, so it counts as a tap.
        button1Layout.setOnTouchListener(new View.OnTouchListener() {

            private int startX, startY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The window position and raw touch point at ACTION_DOWN are the base for
                        // every later offset, so a drag moves the window by exactly the finger's
                        // travel.
                        startX = overlayParams.x;
                        startY = overlayParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getRawX() - touchX) > 20 || Math.abs(event.getRawY() - touchY) > 20) {
                            overlayParams.x = startX + (int) (event.getRawX() - touchX);
                            overlayParams.y = startY + (int) (event.getRawY() - touchY);
                            windowManager.updateViewLayout(overlayView, overlayParams);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The saved position repeats the computation of the last move, so the
                        // stored x and y match where the window ended up.
                        if (Math.abs(event.getRawX() - touchX) > 20 || Math.abs(event.getRawY() - touchY) > 20) {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("params_x_capture", startX + (int) (event.getRawX() - touchX));
                                editor.putInt("params_y_capture", startY + (int) (event.getRawY() - touchY));
                                editor.apply();
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                        } else {
                            // A tap sets finishing before capturing, which makes repeated taps and
                            // stopCaptureButton no-ops during the capture.
                            if (!finishing) {
                                finishing = true;
                                zentaiLayout.setAlpha(0f);
                                if (ServiceUtils.isServiceRunning(appContext, "CaptureLinkService")) {
                                    if (!linkBound) {
                                        bindCaptureLink();
                                    }
                                }
                                // Unlike hideButton, the capture starts immediately here, right
                                // after the overlay is made transparent and the link service is
                                // asked to stop.
                                new CaptureWorker().startCapture();
                            }
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchToButton2() {
        // Same drag handling as the first button, sharing the saved position keys, but a tap
        // starts NotifiCaptureFinishService and does not set finishing, so it can be triggered
        // repeatedly.
        button2Layout.setOnTouchListener(new View.OnTouchListener() {

            private int startX, startY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = overlayParams.x;
                        startY = overlayParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getRawX() - touchX) > 20 || Math.abs(event.getRawY() - touchY) > 20) {
                            overlayParams.x = startX + (int) (event.getRawX() - touchX);
                            overlayParams.y = startY + (int) (event.getRawY() - touchY);
                            windowManager.updateViewLayout(overlayView, overlayParams);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(event.getRawX() - touchX) > 20 || Math.abs(event.getRawY() - touchY) > 20) {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("params_x_capture", startX + (int) (event.getRawX() - touchX));
                                editor.putInt("params_y_capture", startY + (int) (event.getRawY() - touchY));
                                editor.apply();
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                        } else {
                            if (!finishing) {
                                try {
                                    startService(new Intent(getApplicationContext(), NotifiCaptureFinishService.class));
                                } catch (Exception e1) {
                                    e1.getStackTrace();
                                }
                            }
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The flag is set when the bind is requested, so a second call before the connection arrives
     * does not bind twice.
     */
    void bindCapturingService() {
        if (!capturingBound) {
            bindService(new Intent(this, CapturingAnimationService.class), capturingConnection, Context.BIND_AUTO_CREATE);
            capturingBound = true;
        }
    }

    void bindLayerService() {
        if (!layerBound) {
            bindService(new Intent(this, LayerService2.class), layerConnection, Context.BIND_AUTO_CREATE);
            layerBound = true;
        }
    }

    void bindCaptureLink() {
        if (!linkBound) {
            bindService(new Intent(this, CaptureLinkService.class), linkConnection, Context.BIND_AUTO_CREATE);
            linkBound = true;
        }
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not registered, so
     * the flag guards it and is reset after a successful unbind.
     */
    void unbindCapturingService() {
        if (capturingBound) {
            unbindService(capturingConnection);
            capturingBound = false;
        }
    }

    void unbindLayerService() {
        if (layerBound) {
            unbindService(layerConnection);
            layerBound = false;
        }
    }

    void unbindCaptureLink() {
        if (linkBound) {
            unbindService(linkConnection);
            linkBound = false;
        }
    }

    /**
     * Created with new and used as a plain object; its methods form one chain: startCapture,
     * onImageAvailable, startSaving, createOutputFile, acquireImage, prepareBitmapAsync,
     * cropBitmap, finishCapture, saveBitmapToFile and uploadAndFinish, alternating between the
     * main thread and single-use executors.
     */
    private final class CaptureWorker extends Activity {
        AnalyticsApplication app;
        private DriveUploader driveClient;
        Point displaySize;
        ByteBuffer pixelBuffer;
        ContentResolver contentResolver;
        int pixelStride = 0;
        int rowStride = 0;
        int rowPadding = 0;
        File saveDir = null;

        @SuppressLint("WrongConstant")
        public void startCapture() {

            Log.v("log_check", "check");
            try {
                // Any display or projection left from an earlier capture is released first, so
                // only one virtual display feeds the reader at a time.
                virtualDisplay.release();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            try {
                mediaProjection.stop();
            } catch (Exception e1) {
                e1.getStackTrace();
            }

            // The same reachability check as onStartCommand; a missing launcher activity stops the
            // service instead of starting a projection.
            try {
                if (!prefs.getBoolean("by_shortcut", true)) {
                    MainActivity2 main = MainActivity2.getInstance();
                    AnalyticsApplication application = (AnalyticsApplication) main.getApplication();
                } else {
                    Capture_shortcut main = Capture_shortcut.getInstance();
                    AnalyticsApplication application = (AnalyticsApplication) main.getApplication();
                }
            } catch (Exception e1) {
                serviceActive = false;
                stopSelf();
                e1.getStackTrace();
            }
            if (serviceActive) {

                try {

                    // Both checks read the same key with the same default, so exactly one branch
                    // assigns app.
                    if (!prefs.getBoolean("by_shortcut", true)) {
                        MainActivity2 main1 = MainActivity2.getInstance();
                        app = (AnalyticsApplication) main1.getApplication();
                    }
                    if (prefs.getBoolean("by_shortcut", true)) {
                        Capture_shortcut main2 = Capture_shortcut.getInstance();
                        app = (AnalyticsApplication) main2.getApplication();
                    }
                    try {
                        // Drops the previous capture held by the application before a new one is
                        // made.
                        app.clearCapturedBitmap();
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    // "capture_hozon_kanryou" stays false until a save completes, and
                    // "capture_swipe_yuukou_ok" stays false unless the save fails.
                    editor.putBoolean("capture_hozon_kanryou", false);
                    editor.putBoolean("capture_swipe_yuukou_ok", false);
                    editor.apply();
                    int notifi_pattern = prefs.getInt("notifi_pattern", 2);
                    // For "notifi_pattern" 1 or the default 2, NotifiCaptureHozontyuuService is
                    // started from whichever activity context "by_shortcut" selects.
                    if (notifi_pattern == 1 || notifi_pattern == 2) {
                        if (!prefs.getBoolean("by_shortcut", true)) {
                            MainActivity2.getAppContext()
                                    .startService(new Intent(MainActivity2.getAppContext().getApplicationContext(),
                                            NotifiCaptureHozontyuuService.class));
                        }
                        if (prefs.getBoolean("by_shortcut", true)) {
                            Capture_shortcut.getAppContext()
                                    .startService(new Intent(Capture_shortcut.getAppContext().getApplicationContext(),
                                            NotifiCaptureHozontyuuService.class));
                        }
                    }
                    screenWidth = prefs.getInt("metrics_width", 0);
                    screenHeight = prefs.getInt("metrics_height", 0);
                    screenDensity = prefs.getInt("metrics_density", 0);
                    realWidth = prefs.getInt("real_width", 0);
                    realHeight = prefs.getInt("real_height", 0);
                    if (!prefs.getBoolean("by_shortcut", true)) {
                        // The projection is rebuilt from the result code and data stored by the
                        // chosen activity; one consent result serves every capture.
                        mediaProjection = MainActivity2.getProjectionManager().getMediaProjection(MainActivity2.getCaptureResultCode(), MainActivity2.getCaptureResultData());
                    }
                    if (prefs.getBoolean("by_shortcut", true)) {
                        mediaProjection = Capture_shortcut.getProjectionManager().getMediaProjection(Capture_shortcut.getResultCode(), Capture_shortcut.getResultData());
                    }
                    // Created on the main thread that called startCapture, so image callbacks and
                    // the later posts run there.
                    handler = new Handler();
                    if (portrait) {
                        // One-image RGBA_8888 reader sized to the stored metrics; the
                        // landscape branch swaps width and height.
                        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
                        // AUTO_MIRROR makes the virtual display mirror the default display's
                        // content into the reader's surface.
                        virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                                screenWidth,
                                screenHeight,
                                screenDensity,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                imageReader.getSurface(),
                                null,
                                null);
                    }
                    // Landscape swaps the stored width and height, so the reader matches the
                    // rotated screen.
                    if (!portrait) {
                        imageReader = ImageReader.newInstance(screenHeight, screenWidth, PixelFormat.RGBA_8888, 1);
                        virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                                screenHeight,
                                screenWidth,
                                screenDensity,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                imageReader.getSurface(),
                                null,
                                null);
                    }
                    // Fires on the handler's thread each time a frame is ready; with a one-image
                    // reader, at most one frame waits to be acquired.
                    imageReader.setOnImageAvailableListener(this::onImageAvailable, handler);
                } catch (Exception e1) {
                    stopSelf();
                    e1.getStackTrace();
                }
            }
        }

        /**
         * Each callback posts startSaving 150 ms later; the saveStarted guard makes only the first
         * one proceed.
         */
        private void onImageAvailable(ImageReader imageReader) {
            new Handler().postDelayed(this::startSaving, 150);
        }

        private void startSaving() {
            if (!saveStarted) {
                saveStarted = true;
                createOutputFile();
            }
        }

        public void acquireImage() {
            try {
                if (portrait) {
                    // Only plane 0 exists for RGBA_8888; its bytes are copied into a heap buffer
                    // and rewound so the bitmap reads from the start.
                    Image image = imageReader.acquireLatestImage();
                    Image.Plane[] planes = image.getPlanes();
                    pixelBuffer = ByteBuffer.allocate(planes[0].getBuffer().remaining()).put(planes[0].getBuffer());
                    pixelBuffer.rewind();
                    pixelStride = planes[0].getPixelStride();
                    rowStride = planes[0].getRowStride();
                    // Rows can be wider than the image. Example: width 1080, pixelStride 4 and
                    // rowStride 4352 give rowPadding 4352 - 4320 = 32 bytes, which is 8 extra
                    // pixels per row.
                    rowPadding = rowStride - pixelStride * screenWidth;
                    // The pixels were copied above, so cropBitmap reads its own copy after the
                    // Image is closed.
                    image.close();
                }
                if (!portrait) {
                    Image image = imageReader.acquireLatestImage();
                    Image.Plane[] planes = image.getPlanes();
                    pixelBuffer = ByteBuffer.allocate(planes[0].getBuffer().remaining()).put(planes[0].getBuffer());
                    pixelBuffer.rewind();
                    pixelStride = planes[0].getPixelStride();
                    rowStride = planes[0].getRowStride();
                    // Landscape uses screenHeight as the row width, matching the swapped reader
                    // size.
                    rowPadding = rowStride - pixelStride * screenHeight;
                    image.close();
                }
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            // Called even when acquisition failed, in which case the crop works on the previous
            // buffer or throws and is swallowed.
            prepareBitmapAsync();
        }

        /**
         * Reads the launcher activity's display size for the landscape status-bar test in
         * cropBitmap; if that fails, the service is stopped but the crop still runs, with
         * displaySize left null.
         */
        private void prepareBitmapAsync() {
            try {
                if (!prefs.getBoolean("by_shortcut", true)) {
                    MainActivity2 main = MainActivity2.getInstance();
                    Display display = main.getWindowManager().getDefaultDisplay();
                    display.getSize(displaySize = new Point());
                }
                if (prefs.getBoolean("by_shortcut", true)) {
                    Capture_shortcut main5 = Capture_shortcut.getInstance();
                    Display display = main5.getWindowManager().getDefaultDisplay();
                    display.getSize(displaySize = new Point());
                }
            } catch (Exception e1) {
                stopSelf();
                e1.getStackTrace();
            }
            final Handler handler = new Handler();
            // A single-thread executor runs the crop off the main thread; shutdown right after
            // submit lets its thread end once the task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> cropBitmap(handler));
            executor.shutdown();
        }

        private void cropBitmap(Handler handler) {

            try {
                if (portrait) {
                    try {
                        // Example: with 8 padding pixels and width 1080, the bitmap is 1088 wide
                        // so copyPixelsFromBuffer consumes whole padded rows, then the crop keeps
                        // the left 1080 columns.
                        captureBitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                        captureBitmap.copyPixelsFromBuffer(pixelBuffer);
                        captureBitmap = Bitmap.createBitmap(captureBitmap, 0, 0, screenWidth, screenHeight, null, true);
                        if (screenHeight < realHeight) {
                            try {
                                // When the stored height is less than the real height, both sides
                                // are trimmed. Example: real 2400 and screen 2280 give ph 0.05,
                                // cutx ceil(0.05 × 1080 / 2) = 27, and a width of 1080 - 54 =
                                // 1026.
                                double ph = ((double) realHeight - screenHeight) / realHeight;
                                int cutx = (int) (Math.ceil(ph * screenWidth / 2));
                                captureBitmap = Bitmap.createBitmap(captureBitmap, cutx, 0, screenWidth - cutx * 2, screenHeight, null, true);
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                        }
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    try {
                        // "window_status" 0 or 2 with "status_bar_cut" drops the top
                        // "status_bar_size" rows. Example: height 2280 and size 80 give shigh
                        // 2200, starting at y 80.
                        if (prefs.getInt("window_status", 0) == 0 || prefs.getInt("window_status", 0) == 2) {
                            if (prefs.getBoolean("status_bar_cut", false)) {
                                int swidth = captureBitmap.getWidth();
                                int sheight = captureBitmap.getHeight();
                                int shigh = sheight - prefs.getInt("status_bar_size", 0);
                                captureBitmap = Bitmap.createBitmap(captureBitmap, 0, sheight - shigh, swidth, shigh, null, true);
                            }
                        }
                        // "window_status" 0 or 1 with "navigation_bar_cut" drops the bottom
                        // "navigation_size" rows, keeping rows from y 0.
                        if (prefs.getInt("window_status", 0) == 0 || prefs.getInt("window_status", 0) == 1) {
                            if (prefs.getBoolean("navigation_bar_cut", false)) {
                                int swidth = captureBitmap.getWidth();
                                int shigh = captureBitmap.getHeight() - prefs.getInt("navigation_size", 0);
                                captureBitmap = Bitmap.createBitmap(captureBitmap, 0, 0, swidth, shigh, null, true);
                            }
                        }
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                }
                if (!portrait) {
                    try {
                        // Landscape frames are screenHeight wide plus padding and screenWidth
                        // tall, mirroring the swapped reader.
                        captureBitmap = Bitmap.createBitmap(screenHeight + rowPadding / pixelStride, screenWidth, Bitmap.Config.ARGB_8888);
                        captureBitmap.copyPixelsFromBuffer(pixelBuffer);
                        captureBitmap = Bitmap.createBitmap(captureBitmap, 0, 0, screenHeight, screenWidth, null, true);
                        if (screenHeight < realHeight) {
                            try {
                                // Trims top and bottom in landscape. Example: realWidth 1080,
                                // realHeight 2400, screenHeight 2280 and screenWidth 1080 give
                                // actualHeight 1080 × 2280 / 2400 = 1026, cutx ceil(54 / 2) = 27
                                // and a height of 1026.
                                double actualHeight = (double) realWidth * screenHeight / realHeight;
                                int cutx = (int) Math.ceil((screenWidth - actualHeight) / 2.0);
                                captureBitmap = Bitmap.createBitmap(captureBitmap, 0, cutx, screenHeight, screenWidth - cutx * 2, null, true);
                            } catch (Exception e1) {
                                e1.getStackTrace();
                            }
                        }
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    try {
                        // When the status bar plus the display height is below "real_width",
                        // navigation is cut from the bottom; otherwise it is cut from the right. A
                        // null displaySize throws here and every landscape bar cut is skipped.
                        if (prefs.getInt("status_bar_size", 0) + displaySize.y < prefs.getInt("real_width", 0)) {
                            if (prefs.getInt("window_status", 0) == 0 || prefs.getInt("window_status", 0) == 2) {
                                if (prefs.getBoolean("status_bar_cut", false)) {
                                    int swidth = captureBitmap.getWidth();
                                    int sheight = captureBitmap.getHeight();
                                    int shigh = sheight - prefs.getInt("status_bar_size", 0);
                                    captureBitmap = Bitmap.createBitmap(captureBitmap, 0, sheight - shigh, swidth, shigh, null, true);
                                }
                            }
                            if (prefs.getInt("window_status", 0) == 0 || prefs.getInt("window_status", 0) == 1) {
                                if (prefs.getBoolean("navigation_bar_cut", false)) {
                                    int swidth = captureBitmap.getWidth();
                                    int shigh = captureBitmap.getHeight() - prefs.getInt("navigation_size", 0);
                                    captureBitmap = Bitmap.createBitmap(captureBitmap, 0, 0, swidth, shigh, null, true);
                                }
                            }
                        } else {
                            if (prefs.getInt("window_status", 0) == 0 || prefs.getInt("window_status", 0) == 2) {
                                if (prefs.getBoolean("status_bar_cut", false)) {
                                    int swidth = captureBitmap.getWidth();
                                    int sheight = captureBitmap.getHeight();
                                    int shigh = sheight - prefs.getInt("status_bar_size", 0);
                                    captureBitmap = Bitmap.createBitmap(captureBitmap, 0, sheight - shigh, swidth, shigh, null, true);
                                }
                            }
                            if (prefs.getInt("window_status", 0) == 0 || prefs.getInt("window_status", 0) == 1) {
                                if (prefs.getBoolean("navigation_bar_cut", false)) {
                                    int swidth = captureBitmap.getWidth();
                                    int sheight = captureBitmap.getHeight();
                                    // In this branch the navigation cut trims "navigation_size"
                                    // columns from the right, keeping the full height.
                                    int shigh = swidth - prefs.getInt("navigation_size", 0);
                                    captureBitmap = Bitmap.createBitmap(captureBitmap, 0, 0, shigh, sheight, null, true);
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                }
            } catch (OutOfMemoryError e) {
                System.gc();
            }

            // Returns to the main thread through the handler created in prepareBitmapAsync.
            handler.post(this::finishCapture);
        }

        private void finishCapture() {
            try {
                // The display, reader and projection are released before saving, each in its own
                // try so one failure does not leave the others open.
                virtualDisplay.release();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            try {
                imageReader.close();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            try {
                mediaProjection.stop();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            // The same key and default as before select exactly one activity whose application
            // object receives the bitmap; failure stops the service but the save still goes ahead.
            if (!prefs.getBoolean("by_shortcut", true)) {
                try {
                    ((AnalyticsApplication) MainActivity2.getInstance().getApplication()).setCapturedBitmap(captureBitmap);
                } catch (Exception e1) {
                    stopSelf();
                    e1.getStackTrace();
                }
            }
            if (prefs.getBoolean("by_shortcut", true)) {
                try {
                    ((AnalyticsApplication) Capture_shortcut.getInstance().getApplication()).setCapturedBitmap(captureBitmap);
                } catch (Exception e1) {
                    stopSelf();
                    e1.getStackTrace();
                }
            }
            try {
                if (capturingBound) {
                    // The capture animation starts before saving begins; unbinding is posted 10
                    // ms later.
                    capturingService.showCaptureAnimation();
                }
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            // The 10 ms delay gives the animation call above a moment before the binding goes; the
            // service itself keeps running because it was started.
            new Handler().postDelayed(this::unbindCapturingAfterSave, 10);
            saveInBackground();

        }

        private void unbindCapturingAfterSave() {
            try {
                if (capturingBound) {
                    unbindCapturingService();
                }
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }

        /**
         * Same executor pattern as the crop: the write runs off the main thread and posts back to
         * a main-thread handler.
         */
        private void saveInBackground() {
            final Handler handler = new Handler();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> saveBitmapToFile(handler));
            executor.shutdown();
        }

        private void saveBitmapToFile(Handler handler) {

            // On API 30 and later ScreenshotSaver writes "fileName" plus the extension, with
            // quality 100 and true for JPEG; saveSucceeded then keeps the directory result from
            // createOutputFile.
            if (Build.VERSION.SDK_INT >= 30) {
                if (prefs.getBoolean("capture_save_jpg", true)) {
                    ScreenshotSaver.saveBitmap(appContext, fileName + ".jpg", captureBitmap, 100, true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("capture_hozon_kanryou", true);
                    // "capture_uri" is built from "dir_name" and the file name, the same path the
                    // uploads use on this API level.
                    editor.putString("capture_uri", prefs.getString("dir_name", "") + "/" + fileName + ".jpg");
                    editor.apply();
                } else {
                    ScreenshotSaver.saveBitmap(appContext, fileName + ".png", captureBitmap, 100, false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("capture_hozon_kanryou", true);
                    editor.putString("capture_uri", prefs.getString("dir_name", "") + "/" + fileName + ".png");
                    editor.apply();
                }
            } else {
                try {
                    // Below API 30 the bitmap is written straight to filePath; PNG is lossless, so
                    // its quality argument has no effect.
                    if (prefs.getBoolean("capture_save_jpg", true)) {
                        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
                        captureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                    }
                    if (!prefs.getBoolean("capture_save_jpg", true)) {
                        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
                        captureBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                    }
                    saveSucceeded = true;
                } catch (Exception e1) {
                    saveSucceeded = false;
                    e1.getStackTrace();
                }
            }

            // Only pre-30 saves are registered in MediaStore here; ScreenshotSaver handles the
            // newer path.
            if (saveSucceeded) {
                try {
                    if (Build.VERSION.SDK_INT < 30) {
                        registAndroidDB();
                    }
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
            }
            // A failed save sets "capture_swipe_yuukou_ok" to true, the flag startCapture cleared.
            if (!saveSucceeded) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("capture_swipe_yuukou_ok", true);
                editor.apply();
            }
            // Uploads start on the main thread once the file is written or the write has failed.
            handler.post(this::uploadAndFinish);
        }

        /**
         * Set by createOutputFile from the directory check and, below API 30, overwritten by the
         * file write result.
         */
        boolean saveSucceeded = false;

        private void uploadAndFinish() {
            try {
                // Dropbox runs only with a stored "access-token" and uploadAllowed; the file path
                // is rebuilt from "dir_name" on API 30 and later and taken from filePath below
                // that.
                if (prefs.contains("access-token") && uploadAllowed) {
                    String token = prefs.getString("access-token", null);
                    if (Build.VERSION.SDK_INT >= 30) {
                        if (prefs.getBoolean("capture_save_jpg", true)) {
                            File file = new File(prefs.getString("dir_name", "") + "/" + fileName + ".jpg");
                            new DropboxUploadTask(AccessTokenHelper.fromToken(token), file, appContext).execute();
                        } else {
                            File file = new File(prefs.getString("dir_name", "") + "/" + fileName + ".png");
                            new DropboxUploadTask(AccessTokenHelper.fromToken(token), file, appContext).execute();
                        }
                    } else {
                        File file = new File(filePath);
                        new DropboxUploadTask(AccessTokenHelper.fromToken(token), file, appContext).execute();
                    }
                }
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            // The Drive upload runs separately from the Dropbox upload above, and both may run for
            // one capture.
            if (prefs.getBoolean("use_google_drive", false) && uploadAllowed) {
                // uploadToDrive returns immediately when no Drive service is available from
                // GoogleDriveActivity2.
                uploadToDrive();
            }
            try {
                // Stopping here ends the service after each capture and triggers the onDestroy
                // cleanup; the uploads already started continue on their own.
                stopSelf();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }

        String dirName = null;
        String filePath = null;

        /**
         * Resets saveSucceeded, checks the directory, builds the file name and then continues the
         * chain by calling acquireImage.
         */
        public void createOutputFile() {
            try {
                saveSucceeded = false;
                dirName = prefs.getString("dir_name", "");
                saveDir = new File(dirName);
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            try {
                // mkdir creates only the last path element, so a missing parent directory leaves
                // the folder absent and saveSucceeded false.
                if (!saveDir.exists()) {
                    if (!saveDir.mkdir()) {
                        saveSucceeded = false;
                    }
                }
                if (saveDir.exists()) {
                    saveSucceeded = true;
                }
            } catch (Exception e1) {
                e1.getStackTrace();
            }

            try {
                Calendar calendar = Calendar.getInstance();
                // The name has second resolution, so two captures in the same second get the same
                // name.
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
                if (prefs.getBoolean("capture_save_jpg", true)) {
                    filePath = dirName + "/" + simpleDateFormat1.format(calendar.getTime()) + ".jpg";
                }
                if (!prefs.getBoolean("capture_save_jpg", true)) {
                    filePath = dirName + "/" + simpleDateFormat1.format(calendar.getTime()) + ".png";
                }
                // Formatted from the same Calendar time as filePath, so the base name always
                // matches the path's last element without its extension.
                fileName = simpleDateFormat1.format(calendar.getTime());
                acquireImage();
            } catch (Exception e1) {
                e1.getStackTrace();
                saveSucceeded = false;
            }
        }

        String fileName = "";

        /**
         * Inserts a MediaStore row pointing at filePath so the image appears in the media library
         * on pre-30 devices; the resolver comes from the activity "by_shortcut" selects.
         */
        private void registAndroidDB() {

            Log.v("log_check", "registAndroidDB");
            try {
                ContentValues contentValues = new ContentValues();
                if (!prefs.getBoolean("by_shortcut", true)) {
                    MainActivity2 main = MainActivity2.getInstance();
                    contentResolver = main.getContentResolver();
                }
                if (prefs.getBoolean("by_shortcut", true)) {
                    Capture_shortcut main5 = Capture_shortcut.getInstance();
                    contentResolver = main5.getContentResolver();
                }
                if (prefs.getBoolean("capture_save_jpg", true)) {
                    // The MIME type follows "capture_save_jpg", the same setting that chose the
                    // file extension.
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                }
                if (!prefs.getBoolean("capture_save_jpg", true)) {
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                }
                contentValues.put(MediaStore.Images.Media.DATA, filePath);
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("capture_hozon_kanryou", true);
                editor.apply();
            } catch (Exception e1) {
                // A failed insert stops the service, but the path below is still stored.
                stopSelf();
                e1.getStackTrace();
            }
            try {
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the full file path, unlike the "dir_name" plus name form written on API
                // 30 and later.
                editor.putString("capture_uri", filePath);
                editor.apply();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }

        /**
         * The Drive client comes from GoogleDriveActivity2; when it is null nothing is uploaded.
         * On success the returned file id is read back.
         */
        public void uploadToDrive() {
            driveClient = GoogleDriveActivity2.getDriveService();
            if (driveClient != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    String path = "";
                    if (prefs.getBoolean("capture_save_jpg", true)) {
                        path = prefs.getString("dir_name", "") + "/" + fileName + ".jpg";
                    } else {
                        path = prefs.getString("dir_name", "") + "/" + fileName + ".png";
                    }
                    driveClient
                            .uploadFileAsync(path, fileName)
                            .addOnSuccessListener(this::readDriveFile)
                            .addOnFailureListener(CaptureWorker::logUploadError);
                } else {
                    driveClient
                            .uploadFileAsync(filePath, fileName)
                            .addOnSuccessListener(this::readDriveFile)
                            .addOnFailureListener(CaptureWorker::logCreateError);
                }
            }
        }

        /**
         * Logs with the outer TAG; the pre-30 upload path reports failures here.
         */
        private static void logCreateError(Exception exception) {
            Log.e(TAG, "Couldn't create file.", exception);
        }

        /**
         * The API 30 and later upload path reports failures here, with the same message.
         */
        private static void logUploadError(Exception exception) {
            Log.e(TAG, "Couldn't create file.", exception);
        }

        /**
         * Reads the uploaded file by id; the result only reaches onDriveFileLoaded, which ignores
         * its contents.
         */
        private void readDriveFile(String fileId) {
            if (driveClient != null) {
                Log.d(TAG, "Reading file " + fileId);
                driveClient.readFileAsync(fileId)
                        .addOnSuccessListener(this::onDriveFileLoaded)
                        .addOnFailureListener(CaptureWorker::logReadError);
            }
        }

        /**
         * The pair from readFileAsync is not used; the call just moves on to onDriveReadDone.
         */
        private void onDriveFileLoaded(Pair<String, String> driveFile) {
            onDriveReadDone();
        }

        /**
         * Logs a failed read-back with the outer TAG.
         */
        private static void logReadError(Exception exception) {
            Log.e(TAG, "Couldn't read file.", exception);
        }

        // Nothing to do once the uploaded file has been read back
        private void onDriveReadDone() {
        }
    }
}
