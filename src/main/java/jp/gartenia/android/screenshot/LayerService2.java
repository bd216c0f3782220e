/*
 * Keeps a foreground notification up for the screenshot feature and lets components in the same
 * process drive it through LayerBinder. onStartCommand reloads the "swipe" preferences into prefs
 * and posts the finish control when notifi_pattern is 1 or 2. It then uses the "hyouji" extra
 * either to post a bare overlay notification or to stop LayerService3. Bound helpers call
 * showCaptureNotification or showCaptureControls and then unbind; both methods read prefs, so a
 * start command must already have reached this instance. The capture and finish notifications
 * share foreground id 333, so whichever was posted last is the one shown.
 */
package jp.gartenia.android.screenshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import jp.gartenia.android.screenshot_trial.R;

public class LayerService2 extends Service {

	/**
	 * Returns the running service object itself, so a client bound from the same process can call
	 * the show methods directly; the clients' cast to LayerBinder relies on this.
	 */
	public class LayerBinder extends Binder {
		LayerService2 getService() {
			return LayerService2.this;
		}
	}

	private final IBinder binder = new LayerBinder();

	AnalyticsApplication application;
	/**
	 * Becomes true only after showFinishControl has put its notification in the foreground, and
	 * false again in stopOverlay.
	 */
	boolean active = false;
	/**
	 * Set in showCaptureControls from the application object and used there as both the large icon
	 * and the expanded picture.
	 */
	Bitmap screenshot;
	Intent launchIntent, finishIntent, captureIntent;
	PendingIntent launchPendingIntent, finishPendingIntent, capturePendingIntent;

	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder, finishBuilder, captureBuilder;
	/**
	 * channelIdMin is always created at IMPORTANCE_MIN; channelIdDefault is created at
	 * IMPORTANCE_LOW by the capture and finish methods but at IMPORTANCE_MIN by
	 * showOverlayNotification.
	 */
	String channelIdDefault = "my_channel_id_01";
	String channelIdMin = "my_channel_id_02";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Null until the first onStartCommand assigns it, and every show method dereferences it.
	 */
	private SharedPreferences prefs = null;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Fetched again on every start; MODE_MULTI_PROCESS makes the call reload the file when
		// another process has changed it.
		prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

		try {
			// notifi_pattern falls back to 2, so with nothing stored the finish control is
			// attempted; showFinishControl then checks capture_button_service_syuuryoutyuu itself.
			if(prefs.getInt("notifi_pattern", 2) == 1 || prefs.getInt("notifi_pattern", 2) == 2) {
				showFinishControl();
			}
		} catch(Exception e) {
			e.getStackTrace();
		}

		// With a null intent only the preference-driven step above runs.
		if(intent != null) {
			try {

				// A missing extra reads as false and takes the branch that stops LayerService3.
				showOverlay = intent.getBooleanExtra("hyouji", false);
				if(showOverlay) {

					showOverlayNotification();

				} else {

					try {
						// LayerService3 removes its own notification in onDestroy, so stopping it
						// clears that notification as well.
						stopService(new Intent(getApplicationContext(), LayerService3.class));
					} catch(Exception e) {
						e.getStackTrace();
					}

				}

			} catch(Exception e) {
				e.getStackTrace();
			}

		}

		// If the process is killed, the system does not recreate the service until another start
		// command arrives.
		return START_NOT_STICKY;
	}

	boolean showOverlay = false;

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, which does nothing, when a client binds
		// again after all clients had unbound.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {}

	/* スクリーンショット */

	public void stopOverlay() {
		// Drops the foreground state and its notification, then asks to stop; the service only
		// ends once no client is still bound.
		active = false;
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Posts a minimal notification under foreground id 999 with only the small icon, minimum
	 * priority and a zero timestamp, and no tap target. It then stops NotifiPhantomService.
	 */
	public void showOverlayNotification() {

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26; on older releases NotificationCompat ignores the
		// channel id given to the builder.
		if (Build.VERSION.SDK_INT >= 26) {
			// Oreo
			NotificationChannel channel = new NotificationChannel(channelIdDefault,
					"Screenshot Control",
					NotificationManager.IMPORTANCE_MIN);
			// The user-visible description of the channel.
			channel.setDescription("Screenshot Control");
			// Configure the notification channel.
			channel.enableLights(false);
			channel.setLightColor(Color.RED);
			channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			// setVibrationPattern with a non-empty pattern turns vibration on, so
			// enableVibration(false) must come after it for the channel to stay silent.
			channel.enableVibration(false);
			channel.setShowBadge(false);

			notificationManager.createNotificationChannel(channel);
		}

		try {
			notificationBuilder = null;
			launchIntent = null;
			launchPendingIntent = null;
		} catch(Exception e){e.getStackTrace();}

		notificationBuilder = new NotificationCompat.Builder(this, channelIdDefault);

		notificationBuilder.setSmallIcon(R.drawable.camera2);
		notificationBuilder.setPriority(Notification.PRIORITY_MIN);
		notificationBuilder.setWhen(0);

		startForeground(999, notificationBuilder.build());

		try {
			// NotifiPhantomService is stopped only once this service is in the foreground; a
			// failure to stop it is swallowed.
			stopService(new Intent(getApplicationContext(), NotifiPhantomService.class));
		} catch(Exception e) {
			e.getStackTrace();
		}

	}

	/**
	 * When capture_button_service_syuuryoutyuu is false, posts an ongoing R.string.te134
	 * notification under id 333 with no tap target or actions. Otherwise it stops the service if
	 * notifi_pattern is 1 or 2. The flag defaults to true, so with nothing stored no notification
	 * is built.
	 */
	public void showCaptureNotification() {

		if (!prefs.getBoolean("capture_button_service_syuuryoutyuu", true)) {

			notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= 26) {
				// notifi_priority_min, default true, picks the pairing used in every show method:
				// true gives channelIdMin at IMPORTANCE_MIN with PRIORITY_MIN, and false gives
				// channelIdDefault at IMPORTANCE_LOW with PRIORITY_MAX.
				if (prefs.getBoolean("notifi_priority_min", true)) {
					NotificationChannel channel = new NotificationChannel(channelIdMin,
							"Screenshot Control",
							NotificationManager.IMPORTANCE_MIN);
					// The user-visible description of the channel.
					channel.setDescription("Screenshot Control");
					// Configure the notification channel.
					channel.enableLights(false);
					channel.setLightColor(Color.RED);
					channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
					channel.enableVibration(false);
					channel.setShowBadge(false);

					notificationManager.createNotificationChannel(channel);

				} else {

					NotificationChannel channel = new NotificationChannel(channelIdDefault,
							"Screenshot Control",
							NotificationManager.IMPORTANCE_LOW);
					// The user-visible description of the channel.
					channel.setDescription("Screenshot Control");
					// Configure the notification channel.
					channel.enableLights(false);
					channel.setLightColor(Color.RED);
					channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
					channel.enableVibration(false);
					channel.setShowBadge(false);

					notificationManager.createNotificationChannel(channel);

				}
			}

			try {
				finishBuilder = null;
				finishIntent = null;
				finishPendingIntent = null;
			} catch(Exception e){e.getStackTrace();}

			if (prefs.getBoolean("notifi_priority_min", true)) {

				finishBuilder = new NotificationCompat.Builder(this, channelIdMin);

			} else {

				finishBuilder = new NotificationCompat.Builder(this, channelIdDefault);

			}
			finishBuilder.setContentTitle(getString(R.string.app_name));
			finishBuilder.setSmallIcon(R.drawable.camera2);
			finishBuilder.setWhen(0);
			finishBuilder.setOngoing(true);
			finishBuilder.setAutoCancel(false);
			// Priority only decides ordering below API 26; from 26 the importance of the channel
			// created above decides instead.
			if (prefs.getBoolean("notifi_priority_min", true)) {
				finishBuilder.setPriority(Notification.PRIORITY_MIN);
			}
			if (!prefs.getBoolean("notifi_priority_min", true)) {
				finishBuilder.setPriority(Notification.PRIORITY_MAX);
			}
			finishBuilder.setContentText(getString(R.string.te134));

			// Uses the same id 333 as showCaptureControls and showFinishControl, so it replaces
			// whichever of them was showing.
			startForeground(333, finishBuilder.build());

		} else {

			if(prefs.getInt("notifi_pattern", 2) == 1 || prefs.getInt("notifi_pattern", 2) == 2) {
				stopSelf();
			}

		}

	}

	/**
	 * Posts the captured bitmap as an expanded picture under id 333. Tapping the body opens
	 * NotifiCaptureKakuninActivity, the R.string.te100 action opens NotifiCaptureActivity, and the
	 * R.string.te98 action opens NotifiCaptureFinishActivity. Any exception ends in stopSelf,
	 * including one from a null prefs or a missing activity instance.
	 */
	public void showCaptureControls() {

		try {

			if (!prefs.getBoolean("capture_button_service_syuuryoutyuu", true)) {

				// The flag above was read from the earlier prefs object; every read after this
				// point uses the freshly fetched one.
				prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

				// by_shortcut, default true, selects whose static instance supplies the
				// application: Capture_shortcut when true, MainActivity2 when false. The two tests
				// are complementary, so exactly one runs, and a null instance throws into the
				// catch below.
				if(!prefs.getBoolean("by_shortcut", true)) {

					this.application = (AnalyticsApplication) MainActivity2.getInstance().getApplication();

				}

				if(prefs.getBoolean("by_shortcut", true)) {

					this.application = (AnalyticsApplication) Capture_shortcut.getInstance().getApplication();

				}
				screenshot = this.application.getCapturedBitmap();

				notificationManager = (NotificationManager)
						getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= 26) {
					if (prefs.getBoolean("notifi_priority_min", true)) {
						NotificationChannel channel = new NotificationChannel(channelIdMin,
								"Screenshot Control",
								NotificationManager.IMPORTANCE_MIN);
						// The user-visible description of the channel.
						channel.setDescription("Screenshot Control");
						// Configure the notification channel.
						channel.enableLights(false);
						channel.setLightColor(Color.RED);
						channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
						channel.enableVibration(false);
						channel.setShowBadge(false);

						notificationManager.createNotificationChannel(channel);

					} else {

						NotificationChannel channel = new NotificationChannel(channelIdDefault,
								"Screenshot Control",
								NotificationManager.IMPORTANCE_LOW);
						// The user-visible description of the channel.
						channel.setDescription("Screenshot Control");
						// Configure the notification channel.
						channel.enableLights(false);
						channel.setLightColor(Color.RED);
						channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
						channel.enableVibration(false);
						channel.setShowBadge(false);

						notificationManager.createNotificationChannel(channel);

					}
				}

				try {
					captureBuilder = null;
					captureIntent = null;
					capturePendingIntent = null;
				} catch(Exception e){e.getStackTrace();}

				if (prefs.getBoolean("notifi_priority_min", true)) {

					captureBuilder = new NotificationCompat.Builder(this, channelIdMin);

				} else {

					captureBuilder = new NotificationCompat.Builder(this, channelIdDefault);

				}
				captureBuilder.setContentTitle(getString(R.string.app_name));
				captureBuilder.setLargeIcon(screenshot);
				captureBuilder.setSmallIcon(R.drawable.camera2);
				if (prefs.getBoolean("notifi_priority_min", true)) {
					captureBuilder.setPriority(Notification.PRIORITY_MIN);
				}
				if (!prefs.getBoolean("notifi_priority_min", true)) {
					captureBuilder.setPriority(Notification.PRIORITY_MAX);
				}
				captureBuilder.setContentText(getString(R.string.te97));
				captureBuilder.setAutoCancel(false);
				captureBuilder.setWhen(0);
				captureBuilder.setOngoing(true);

				captureIntent = new Intent(getApplicationContext(), NotifiCaptureKakuninActivity.class);
				// The three PendingIntents all use request code 0 but target different activities,
				// so the system keeps them distinct and none overwrites another.
				capturePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, captureIntent, 0);
				captureBuilder.setContentIntent(capturePendingIntent);

				Intent capIntent = new Intent(getApplicationContext(), NotifiCaptureActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, capIntent, 0);

				Intent i = new Intent(getApplicationContext(), NotifiCaptureFinishActivity.class);
				PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

				captureBuilder.addAction(R.drawable.camera2, getString(R.string.te100), pendingIntent);
				captureBuilder.addAction(R.drawable.stop_notifi, getString(R.string.te98), pendingIntent2);

				// The style wraps captureBuilder, so bs.build() yields the builder's notification
				// with the picture, title and summary added for the expanded view.
				NotificationCompat.BigPictureStyle bs = new NotificationCompat.BigPictureStyle(captureBuilder);
				bs.bigPicture(screenshot);
				bs.setBigContentTitle(getString(R.string.app_name));
				bs.setSummaryText(getString(R.string.te97));

				startForeground(333, bs.build());

			} else {

				if(prefs.getInt("notifi_pattern", 2) == 1 || prefs.getInt("notifi_pattern", 2) == 2) {
					stopSelf();
				}

			}

		} catch(Exception e) {

			// The binding client unbinds right after this call returns, which lets the stop
			// request end the service.
			stopSelf();
			e.getStackTrace();

		}

	}

	/**
	 * Called from onStartCommand. When capture_button_service_syuuryoutyuu is false, posts an
	 * ongoing R.string.te96 notification under id 333; tapping it opens NotifiCaptureActivity and
	 * its R.string.te98 action opens NotifiCaptureFinishActivity. After posting, it marks the
	 * service active.
	 */
	public void showFinishControl() {

		if (!prefs.getBoolean("capture_button_service_syuuryoutyuu", true)) {

			notificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= 26) {
				if (prefs.getBoolean("notifi_priority_min", true)) {
					NotificationChannel channel = new NotificationChannel(channelIdMin,
							"Screenshot Control",
							NotificationManager.IMPORTANCE_MIN);
					// The user-visible description of the channel.
					channel.setDescription("Screenshot Control");
					// Configure the notification channel.
					channel.enableLights(false);
					channel.setLightColor(Color.RED);
					channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
					channel.enableVibration(false);
					channel.setShowBadge(false);

					notificationManager.createNotificationChannel(channel);

				} else {

					NotificationChannel channel = new NotificationChannel(channelIdDefault,
							"Screenshot Control",
							NotificationManager.IMPORTANCE_LOW);
					// The user-visible description of the channel.
					channel.setDescription("Screenshot Control");
					// Configure the notification channel.
					channel.enableLights(false);
					channel.setLightColor(Color.RED);
					channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
					channel.enableVibration(false);
					channel.setShowBadge(false);

					notificationManager.createNotificationChannel(channel);

				}
			}

			try {
				finishBuilder = null;
				finishIntent = null;
				finishPendingIntent = null;
			} catch(Exception e){e.getStackTrace();}

			if (prefs.getBoolean("notifi_priority_min", true)) {

				finishBuilder = new NotificationCompat.Builder(this, channelIdMin);

			} else {

				finishBuilder = new NotificationCompat.Builder(this, channelIdDefault);

			}
			finishBuilder.setContentTitle(getString(R.string.app_name));
			finishBuilder.setSmallIcon(R.drawable.camera2);
			finishBuilder.setWhen(0);
			finishBuilder.setOngoing(true);
			finishBuilder.setAutoCancel(false);
			if (prefs.getBoolean("notifi_priority_min", true)) {
				finishBuilder.setPriority(Notification.PRIORITY_MIN);
			}
			if (!prefs.getBoolean("notifi_priority_min", true)) {
				finishBuilder.setPriority(Notification.PRIORITY_MAX);
			}
			finishBuilder.setContentText(getString(R.string.te96));

			finishIntent = new Intent(getApplicationContext(), NotifiCaptureActivity.class);
			finishPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, finishIntent, 0);
			finishBuilder.setContentIntent(finishPendingIntent);

			Intent i = new Intent(getApplicationContext(), NotifiCaptureFinishActivity.class);
			PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
			finishBuilder.addAction(R.drawable.stop_notifi, getString(R.string.te98), pendingIntent2);

			startForeground(333, finishBuilder.build());
			active = true;

		} else {

			// Stopping here does not end onStartCommand, which still goes on to handle the hyouji
			// extra afterwards.
			if(prefs.getInt("notifi_pattern", 2) == 1 || prefs.getInt("notifi_pattern", 2) == 2) {
				stopSelf();
			}

		}

	}

}
