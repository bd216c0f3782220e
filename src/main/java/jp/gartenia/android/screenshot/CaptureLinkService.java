/*
 * Shows a captured screenshot as a floating thumbnail at the right edge of the screen, then stops
 * itself after a timeout or a gesture. onStartCommand reads the bitmap from AnalyticsApplication,
 * adds an overlay window sized to a third of the display height and fades the thumbnail in. It
 * schedules a fade-out at 5 s and stopSelf at 5.4 s. handleSwipe turns a flick in any of four
 * directions into a matching fade-out, and turns a tap into a zoom-out that opens
 * NotifiCaptureKakuninActivity. Both gestures go through dismissThumbnail, which cancels the
 * timeouts and stops the service 400 ms later. onDestroy removes the overlay.
 */
package jp.gartenia.android.screenshot;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import jp.gartenia.android.screenshot_trial.R;

public class CaptureLinkService extends Service {

    ImageView thumbnail;
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams;
    LayoutInflater inflater = null;

    /**
     * Touch-down position relative to the overlay view, compared with the release position in
     * handleSwipe.
     */
    private float downX;
    private float downY;

    /**
     * Bitmap taken from AnalyticsApplication; its size sets the thumbnail's aspect ratio.
     */
    Bitmap screenshot;

    private Handler autoCloseHandler;
    private Handler hideHandler;
    /**
     * Posted on autoCloseHandler; stopCapture and dismissThumbnail remove it so a gesture's own
     * animation is not overridden.
     */
    private final Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                YoYo.with(Techniques.FadeOutRight).duration(400).playOn(thumbnail);
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }
    };
    /**
     * Posted on hideHandler; removed together with fadeOutRunnable.
     */
    private final Runnable hideRunnable = this::stopSelfSafely;
    Point displaySize = null;
    int bitmapWidth = 0;
    int bitmapHeight = 0;
    int thumbWidth = 0;
    int thumbHeight = 0;
    /**
     * Opened in onStartCommand; saveSwipeEnabled needs it to be non-null.
     */
    private SharedPreferences prefs = null;
    /**
     * Returned from onBind so a client in the same process can reach this service through
     * getService.
     */
    private final IBinder binder = new LocalBinder();
    AnalyticsApplication screenshotApp;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Intent settingsIntent;
    /**
     * Channel id for the foreground notification, created in createForegroundNotification.
     */
    String channelId = "my_channel_id_0111111";

    /**
     * Stop call run by hideRunnable; any exception is swallowed.
     */
    private void stopSelfSafely() {
        try {
            stopSelf();
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }
    // サービスを停止する処理

    private void showThumbnail() {
        YoYo.with(Techniques.FadeInRight).duration(400).playOn(thumbnail);
        thumbnail.setVisibility(View.VISIBLE);
    }

    boolean portrait = true;


    /**
     * Records the down point. On release it takes the first matching case: right, left, down or up
     * (each needing more than 80 px), or a tap (within 20 px on both axes). For example, down at
     * (100,100) and up at (190,130) gives 100+80 < 190, a right flick, even though Y moved 30. A
     * release 20 to 80 px away on both axes matches nothing and leaves the thumbnail and its
     * timers alone.
     */
    private boolean handleSwipe(View view, MotionEvent event) {
        try {
            // A flick needs more than 80 px of travel; a tap must stay within 20 px on each axis.
            final int FLICK_THRESHOLD = 80;   // フリックしたと判定する閾値
            final int MAX_Y_MOVE = 20;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //  押し始めの座標を取得
                downX = event.getX();
                downY = event.getY();
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                //  押し始めの座標と離した時の座標を比較して、フリックを検出
                if (downX + FLICK_THRESHOLD < event.getX()) {
                    try {
                        YoYo.with(Techniques.FadeOutRight).duration(400).playOn(thumbnail);
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    // Stops the service after the 400 ms animation has played.
                    dismissThumbnail();

                } else if (downX - FLICK_THRESHOLD > event.getX()) {
                    try {
                        YoYo.with(Techniques.FadeOutLeft).duration(400).playOn(thumbnail);
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    dismissThumbnail();
                } else if (downY + FLICK_THRESHOLD < event.getY()) {
                    try {
                        YoYo.with(Techniques.FadeOutDown).duration(400).playOn(thumbnail);
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    dismissThumbnail();
                } else if (downY - FLICK_THRESHOLD > event.getY()) {
                    try {
                        YoYo.with(Techniques.FadeOutUp).duration(400).playOn(thumbnail);
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    dismissThumbnail();
                } else if (((downX + MAX_Y_MOVE >= event.getX()) && (downX - MAX_Y_MOVE <= event.getX()))
                        && ((downY + MAX_Y_MOVE >= event.getY()) && (downY - MAX_Y_MOVE <= event.getY()))) {
                    try {
                        YoYo.with(Techniques.ZoomOut).duration(400).playOn(thumbnail);
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    //  tap
                    try {
                        // A tap opens the confirmation activity in a new task, as required from a
                        // Service context.
                        Intent intent = new Intent(getApplicationContext(), NotifiCaptureKakuninActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                    dismissThumbnail();
                }
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        return false;
    }


    /**
     * Marks in the shared "swipe" preferences that flicking is enabled.
     */
    private void saveSwipeEnabled() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("capture_swipe_yuukou_ok", true);
        editor.apply();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                portrait = true;
            } else {
                portrait = false;
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    /**
     * Gives same-process clients direct access to the running service.
     */
    public class LocalBinder extends Binder {
        CaptureLinkService getService() {
            return CaptureLinkService.this;
        }
    }

    /**
     * Run by dismissThumbnail 400 ms after a gesture, once the exit animation has played.
     */
    private void stopSelfLater() {
        try {
            stopSelf();
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }


    /**
     * Cancels both pending timeouts and stops at once, without waiting for any animation.
     */
    public void stopCapture() {
        try {
            autoCloseHandler.removeCallbacks(fadeOutRunnable);
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        try {
            hideHandler.removeCallbacks(hideRunnable);
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        stopSelf();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later the service becomes a foreground service as soon as it is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotification();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The catch also covers the case where setup never got this far and windowManager or
            // overlayView is still null.
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // The service is starting, due to a call to startService()
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // MODE_MULTI_PROCESS makes the preferences reload values written by another process.
            prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
            // サービス表示
            if (inflater == null) {

                // by_shortcut chooses where the Application comes from: MainActivity2 when false,
                // Capture_shortcut when true or absent. If the chosen instance or the bitmap is
                // null, the exception reaches the outer catch, which stops the service.
                if (!prefs.getBoolean("by_shortcut", true)) {
                    screenshotApp = (AnalyticsApplication) MainActivity2.getInstance().getApplication();
                }
                if (prefs.getBoolean("by_shortcut", true)) {
                    screenshotApp = (AnalyticsApplication) Capture_shortcut.getInstance().getApplication();
                }
                screenshot = screenshotApp.getCapturedBitmap();

                bitmapWidth = screenshot.getWidth();
                bitmapHeight = screenshot.getHeight();

                try {
                    displaySize = new Point();
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getSize(displaySize);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }

                // The thumbnail is a third of the display height, with its width scaled to keep
                // the bitmap's aspect ratio. For example, a 1080x2400 capture on a 2400-pixel-tall
                // display gives 800 high and 800*1080/2400 = 360 wide; integer division truncates.
                thumbHeight = (displaySize.y) / 3;
                thumbWidth = ((thumbHeight * bitmapWidth) / bitmapHeight);

                try {
                    inflater = LayoutInflater.from(this);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }

                try {
                    // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on, and
                    // older versions use TYPE_SYSTEM_ALERT. NOT_FOCUSABLE and NOT_TOUCH_MODAL send
                    // key input and touches outside the thumbnail to the windows behind it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Setting of the view window
                        layoutParams = new WindowManager.LayoutParams(
                                thumbWidth,
                                thumbHeight, // The size depends on display size
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT
                        );
                    } else {
                        // Setting of the view window
                        layoutParams = new WindowManager.LayoutParams(
                                thumbWidth,
                                thumbHeight, // The size depends on display size
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT
                        );
                    }
                    // Vertically centred against the end (right) edge.
                    layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END; // Initial position of view
                } catch (Exception e1) {
                    e1.getStackTrace();
                }

                try {
                    // Get WindowManager
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    overlayView = inflater.inflate(R.layout.capture_link_service, null);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                // Add a View
                try {
                    // A failure to add the window is swallowed; setup then continues on the
                    // inflated view.
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }

                thumbnail = overlayView.findViewById(R.id.image);
                thumbnail.setImageBitmap(screenshot);

                final Handler handler = new Handler();
                // The 1 ms post runs the fade-in in a later message-loop pass, after this method
                // has returned.
                handler.postDelayed(() -> showThumbnail(), 1);

                try {
                    autoCloseHandler = new Handler();
                } catch (Exception e1) {
                    e1.getStackTrace();
                }

                //一定時間経ったら自動的に閉じる
                try {
                    // Automatic close: the thumbnail fades out at 5000 ms, and the stop posted
                    // below at 5400 ms follows once the 400 ms animation ends.
                    autoCloseHandler.postDelayed(fadeOutRunnable, 5000);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    hideHandler = new Handler();
                } catch (Exception e1) {
                    e1.getStackTrace();
                }

                try {
                    hideHandler.postDelayed(hideRunnable, 5400);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }

                // Every touch on the overlay goes to handleSwipe.
                overlayView.setOnTouchListener((view, event) -> handleSwipe(view, event));
            }
        } catch (Exception e1) {
            // Any setup failure stops the service; onDestroy then tries to remove whatever overlay
            // was added.
            stopSelf();
            e1.getStackTrace();
        }
        // フリック有効化OK表示
        final Handler handler2 = new Handler();
        // Runs on every start command, including ones that skipped setup or failed.
        handler2.postDelayed(() -> saveSwipeEnabled(), 300);
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Removes both automatic-close callbacks so they cannot fire during the gesture's own 400 ms
     * animation, then stops the service once that animation has played.
     */
    public void dismissThumbnail() {

        try {
            autoCloseHandler.removeCallbacks(fadeOutRunnable);
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        try {
            hideHandler.removeCallbacks(hideRunnable);
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        final Handler handler = new Handler();
        handler.postDelayed(() -> stopSelfLater(), 400);
    }

    /**
     * Creates a minimum-importance channel without lights, vibration or badge, then posts a
     * minimum-priority notification that opens NotifiSettingActivity100. It is posted under id
     * 111111 through startForeground.
     */
    public void createForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.ff2),
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        try {
            notificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e1) {
            e1.getStackTrace();
        }

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        notificationBuilder.setContentTitle(getString(R.string.ff4));
        notificationBuilder.setContentText(getString(R.string.ff5));
        settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
        notificationBuilder.setContentIntent(settingsPendingIntent);
        startForeground(111111, notificationBuilder.build());
    }
}
