/*
 * Keeps a small draggable button floating over other apps, from a service that can be both started
 * and bound. onStartCommand builds the overlay once: it adds the inflated view to the
 * WindowManager with layoutParams and restores the position saved in the "swipe" preferences. It
 * then zooms the button in after 100 ms and attaches the touch listener after 300 ms. A drag moves
 * the window and saves its offset, and a tap starts Capture_shortcut unless hideButtonLayout has
 * begun. Depending on platform level and the intent, a start also puts up a foreground
 * notification or starts NotifiPhantomService3, and onDestroy removes the overlay view.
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
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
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

import jp.gartenia.android.screenshot_trial.R;

public class FloatButtonService extends Service {

    /**
     * The "swipe" preferences, fetched again on every onStartCommand; they hold the saved button
     * offset and the muki_kirikaetyuu2 flag.
     */
    private SharedPreferences prefs;
    Intent foregroundIntent;
    Intent notificationIntent;
    /**
     * Read from the "notifi" extra only below API 26; it chooses between starting
     * NotifiPhantomService3 and going foreground.
     */
    boolean fromNotification = false;
    PendingIntent pendingIntent;
    View floatView = null;
    Point point3 = null;
    WindowManager windowManager = null;
    /**
     * Shared by addView, the position restore and the touch listener. Because gravity is CENTER, x
     * and y are offsets from the screen centre rather than from the top left.
     */
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    RelativeLayout zentai;
    RelativeLayout button1;
    ImageView img1;
    private final IBinder binder = new LocalBinder();
    NotificationManager notificationManager;
    NotificationCompat.Builder notification;
    NotificationManager notificationManager2;
    NotificationCompat.Builder notification05;
    String CHANNEL_ID2 = "my_channel_id_0111111";
    /**
     * Set only by hideButtonLayout and never cleared here, so once hiding starts, taps no longer
     * launch anything until a new service instance starts with false.
     */
    boolean hiding = false;
    /**
     * CHANNEL_ID0 backs startForegroundNotification and CHANNEL_ID2 backs
     * startSmallButtonNotification, so the two notifications live on separate channels.
     */
    String CHANNEL_ID0 = "my_channel_id_01000";


    // binder 内部クラス
    public class LocalBinder extends Binder {
        /**
         * Hands a bound client in the same process the running instance, so it can call public
         * methods such as hideButtonLayout directly.
         */
        FloatButtonService getService() {
            return FloatButtonService.this;
        }
    }

    @Override
    // クライアントが接続してきた場合に呼び出される
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // クライアントが切断した場合に呼び出される
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again after all clients have unbound.
        return true;
    }

    // Clientが接続し直した場合に呼び出される
    @Override
    public void onRebind(Intent intent) {
    }


    /**
     * Called once the zoom-out delay ends; any exception from stopSelf is caught so the delayed
     * callback cannot crash.
     */
    private void stopSelfSafely() {
        try {
            stopSelf();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Writes false to muki_kirikaetyuu2 once a new overlay has been built; it runs on its own
     * thread, started from onStartCommand.
     */
    private void resetSwitchingFlag() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("muki_kirikaetyuu2", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Visibility is set before the 200 ms ZoomIn so the animation plays on a shown view.
     */
    private void showButtonLayout() {
        zentai.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.ZoomIn).duration(200).playOn(zentai);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Reads the current configuration from resources rather than newConfig; any
            // orientation other than landscape, including undefined, counts as portrait.
            isPortrait = this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removes the overlay; if it was never added, the exception is caught and destruction
            // goes on.
            windowManager.removeView(floatView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    boolean isPortrait = true;
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            isPortrait = this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;


        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Re-fetched on each start, so the touch listener and the restore always use this
            // instance's preferences.
            prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
            // inflater is only assigned inside this block, so it serves as the built-once mark: a
            // repeated start on the same instance skips straight to the notification step.
            if (inflater == null) {
                try {
                    inflater = LayoutInflater.from(this);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display_point3 = windowManager.getDefaultDisplay();
                    point3 = new Point();
                    display_point3.getSize(point3);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // From API 26 the overlay must use TYPE_APPLICATION_OVERLAY; older levels use
                    // TYPE_SYSTEM_ALERT. NOT_FOCUSABLE with NOT_TOUCH_MODAL lets keys and touches
                    // outside the button reach the windows behind it.
                    if (Build.VERSION.SDK_INT >= 26) {
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT);
                    } else {
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                PixelFormat.TRANSLUCENT);
                    }
                    // With CENTER gravity, a saved x of -200 draws the button 200 px left of the
                    // screen centre.
                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // Inflated with a null parent because the WindowManager, not a view tree, owns
                    // the window.
                    floatView = inflater.inflate(R.layout.float_button_detail, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    windowManager.addView(floatView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    zentai = floatView.findViewById(R.id.zentai);
                    button1 = floatView.findViewById(R.id.button1);
                    img1 = floatView.findViewById(R.id.img1);


                    img1.setImageResource(R.drawable.float_circle);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // Restores only when an x offset was saved; y then falls back to 0 if absent. The
                // saved values come from the drag code in setupTouchListener.
                if (prefs.contains("params_x_capture_float")) {
                    layoutParams.x = prefs.getInt("params_x_capture_float", 0);
                    layoutParams.y = prefs.getInt("params_y_capture_float", 0);
                    windowManager.updateViewLayout(floatView, layoutParams);
                }

                // The listener is attached 300 ms after the start, 200 ms after the zoom-in begins
                // at 100 ms. Touches before then are not handled by this service.
                new Handler().postDelayed(() -> {
                    setupTouchListener();
                }, 300);

                scheduleShowButton();

                new Thread(() -> {
                    resetSwitchingFlag();
                }).start();

            }

        } catch (Exception e) {
            e.getStackTrace();
        }


        // Below API 26 a null intent, as on a sticky restart, leaves the notification state
        // untouched. A "notifi" extra of true goes foreground, and that step also stops
        // NotifiPhantomService3.
        if (Build.VERSION.SDK_INT < 26) {
            if (intent != null) {
                fromNotification = intent.getBooleanExtra("notifi", false);

                if (fromNotification == false) {
                    try {
                        Intent phantomIntent = new Intent(getApplicationContext(), NotifiPhantomService3.class);
                        startService(phantomIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    startForegroundNotification();
                }
            }
        } else {
            startSmallButtonNotification();
        }

        // START_STICKY lets the system recreate the service after it is killed. The new instance
        // has a null inflater, so the overlay is rebuilt.
        return START_STICKY;
    }

    /**
     * Must run after button1 has been looked up. The anonymous listener keeps the gesture's start
     * offset and raw touch point across DOWN, MOVE and UP events.
     */
    private void setupTouchListener() {
        button1.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float startRawX;
            private float startRawY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // A gesture counts as a drag once either axis moves more than 20 px from
                        // the DOWN point; otherwise the release is a tap.
                        if (Math.abs(event.getRawX() - startRawX) > 20f
                                || Math.abs(event.getRawY() - startRawY) > 20f) {
                            try {
                                SharedPreferences.Editor editor4 = prefs.edit();
                                // Saves start offset plus total finger travel, the same formula
                                // MOVE uses. For example, startX 100 with rawX going from 500 to
                                // 560 stores 160.
                                editor4.putInt("params_x_capture_float",
                                        startX + (int) (event.getRawX() - startRawX));
                                editor4.putInt("params_y_capture_float",
                                        startY + (int) (event.getRawY() - startRawY));
                                editor4.apply();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        } else {
                            if (hiding == false) {
                                Intent intent = new Intent(getApplicationContext(), Capture_shortcut.class);
                                // NEW_TASK is needed to start an activity from a service context,
                                // and CLEAR_TASK clears any existing task for it first.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Example: startX 100 and rawX 500 moving to 530 gives 30 > 20, so x
                        // becomes 130. A move to 515 (15 px on both axes) leaves the window where
                        // it is.
                        if (Math.abs(event.getRawX() - startRawX) > 20f
                                || Math.abs(event.getRawY() - startRawY) > 20f) {
                            layoutParams.x = startX + (int) (event.getRawX() - startRawX);
                            layoutParams.y = startY + (int) (event.getRawY() - startRawY);
                            windowManager.updateViewLayout(floatView, layoutParams);
                        }
                        break;

                    default:
                        // Other actions such as CANCEL are not consumed.
                        return false;
                }
                return true;
            }
        });
    }

    public void scheduleShowButton() {
        // new Handler() binds to the calling thread's looper, the main thread when called from
        // onStartCommand, so the view is touched on the UI thread.
        new Handler().postDelayed(() -> {
            showButtonLayout();
        }, 100);
    }

    /**
     * Goes foreground under id 99999 with a minimum-priority icon-only notification on
     * CHANNEL_ID0, then stops NotifiPhantomService3.
     */
    public void startForegroundNotification() {

        notificationManager2 = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID0, "Screenshot small button", NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription("Screenshot small button");
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            notificationManager2.createNotificationChannel(mChannel);
        }

        try {
            notification05 = null;
            notificationIntent = null;
            pendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        notification05 = new NotificationCompat.Builder(this, CHANNEL_ID0);
        notification05.setSmallIcon(R.drawable.notifi);
        notification05.setPriority(NotificationCompat.PRIORITY_MIN);
        // Notification id 99999 differs from the 111111 used by startSmallButtonNotification.
        startForeground(99999, notification05.build());
        try {
            Intent phantomIntent = new Intent(getApplicationContext(), NotifiPhantomService3.class);
            stopService(phantomIntent);
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * The hiding guard makes repeated calls no-ops. The stop is delayed by the 200 ms ZoomOut
     * duration so the animation finishes before onDestroy removes the view.
     */
    public void hideButtonLayout() {
        if (hiding == false) {
            hiding = true;
            YoYo.with(Techniques.ZoomOut).duration(200).playOn(zentai);
            new Handler().postDelayed(() -> {
                stopSelfSafely();
            }, 200);
        }
    }

    /**
     * Goes foreground under id 111111 on CHANNEL_ID2 with title and text from resources. Tapping
     * the notification opens NotifiSettingActivity100.
     */
    public void startSmallButtonNotification() {

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID2, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription(getString(R.string.ff3));
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        try {
            notification = null;
            foregroundIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }

        notification = new NotificationCompat.Builder(this, CHANNEL_ID2);
        notification.setWhen(0);
        notification.setSmallIcon(R.drawable.small_button_icon);
        notification.setPriority(NotificationCompat.PRIORITY_MIN);

        notification.setContentTitle(getString(R.string.ff4));
        notification.setContentText(getString(R.string.ff5));

        foregroundIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
        // The local pendingIntent shadows the field, which stays as assigned elsewhere.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, foregroundIntent, 0);
        notification.setContentIntent(pendingIntent);
        startForeground(111111, notification.build());

    }

}
