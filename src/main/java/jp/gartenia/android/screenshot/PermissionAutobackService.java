/*
 * Foreground service that polls a shared permission flag and brings MainActivity2 to the front
 * once ServiceUtils.permissionGranted becomes true. On API 26+, a start command first posts a
 * minimal-priority notification; tapping it opens NotifiSettingActivity100 for this channel.
 * startPolling then runs a Timer every 700 ms, and each tick moves to the Handler's thread to
 * check the flag. The first check that sees the flag set cancels the timer, clears launchRequested
 * and launches the activity.
 */
package jp.gartenia.android.screenshot;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import jp.gartenia.android.screenshot_trial.R;

public class PermissionAutobackService extends Service {
	Timer timer;
	/**
	 * Created in startPolling on the calling thread, which for onStartCommand is the main thread,
	 * so the checks run there.
	 */
	Handler handler;

	/**
	 * Static and package-visible; this service only ever writes false to it, once the permission
	 * flag is seen.
	 */
	static boolean launchRequested = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	NotificationCompat.Builder builder;
	/**
	 * Same id that NotifiSettingActivity100 opens in the system settings.
	 */
	String channelId = "my_channel_id_0111111";
	NotificationManager notificationManager;
	Intent intent;
	PendingIntent pendingIntent;

	public void startForegroundNotification() {
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			@SuppressLint("WrongConstant") NotificationChannel channel =
					new NotificationChannel(channelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
			channel.setDescription(getString(R.string.ff3));
			channel.enableLights(false);
			channel.setLightColor(Color.RED);
			channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			channel.enableVibration(false);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}

		try {
			builder = null;
			intent = null;
			pendingIntent = null;
		} catch (Exception e1) {
			e1.getStackTrace();
		}

		builder = new NotificationCompat.Builder(
				this, channelId);
		// setWhen(0) gives the notification a fixed timestamp of zero instead of the time it was
		// posted.
		builder.setWhen((long) 0);
		builder.setSmallIcon(R.drawable.small_button_icon);
		builder.setPriority(NotificationCompat.PRIORITY_MIN);

		// The title, the text and the settings tap target are added only on API 26+, where the
		// channel exists for the settings page to show.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			builder.setContentTitle(getString(R.string.ff4));
			builder.setContentText(getString(R.string.ff5));
			intent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
			// Request code 0 and flags 0; the target activity opens this channel's settings and
			// then finishes.
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			builder.setContentIntent(pendingIntent);
		}

		startForeground(111111,
				builder.build());

	}

	public void startPolling() {
		try {
			handler = new Handler();
			// Cancelling the previous Timer first keeps repeated start commands from leaving
			// several timers polling at once.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so the check is posted to the
					// Handler and the activity is started from the Handler's thread.
					handler.post(() -> checkAndLaunch());
				}

				private void checkAndLaunch() {
					try {
						if (ServiceUtils.permissionGranted) {
							launchRequested = false;
							// Cancelling and clearing the timer here stops further ticks from
							// being scheduled once the flag is seen.
							if (timer != null) {
								timer.cancel();
								timer = null;
							}

							Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					} catch (Exception e1) {
						e1.getStackTrace();
					}

				}

			}, 0, 700);
		} catch (Exception e1) {
			e1.getStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// builder stays null when no notification was posted, as below API 26 where
			// onStartCommand skips it; only in that case is startForegroundNotification called
			// here.
			if (builder == null) {
				startForegroundNotification();
			}
		} catch (Exception e1) {
			e1.getStackTrace();
		}
		try {
			// Cancelling here stops the Timer thread from ticking after the service is destroyed.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e1) {
			e1.getStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 26 is API O; below it no channel or notification is created and the service polls
		// without entering the foreground.
		if (Build.VERSION.SDK_INT >= 26) {
			startForegroundNotification();
		}
		// Each start command makes a new Timer; startPolling cancels an older one first.
		startPolling();
		return Service.START_NOT_STICKY;
	}
}
