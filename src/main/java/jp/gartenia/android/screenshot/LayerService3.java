/*
 * Foreground service that shows one ongoing notification whose tap opens Capture_shortcut in a
 * fresh task. Each start command reloads the "swipe" preferences and rebuilds the notification
 * under id 789. notifi_priority_min picks either the minimum channel and priority or the
 * low-importance default channel with maximum priority. LayerService2 stops this service when it
 * is started without the "hyouji" extra, and onDestroy then clears the notification.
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
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import jp.gartenia.android.screenshot_trial.R;

public class LayerService3 extends Service {

	/**
	 * Carries no methods, so binding only keeps the service alive and gives clients no access to
	 * it.
	 */
	public static class ShortcutBinder extends Binder {
	}

	private final IBinder binder = new ShortcutBinder();

	Intent shortcutIntent;
	PendingIntent shortcutPendingIntent;
	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;
	String channelIdDefault = "my_channel_id_01";
	String channelIdMin = "my_channel_id_02";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the id 789 notification when the service is torn down.
		try {
			stopForeground(true);
		} catch(Exception e){e.getStackTrace();}
	}

	/**
	 * Assigned in onStartCommand before showNotification runs, and showNotification reads it.
	 */
	private SharedPreferences prefs = null;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

		showNotification();

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onRebind(Intent intent) {}

	/* スクリーンショット */
	public void showNotification()  {

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// true, the default, creates channelIdMin at IMPORTANCE_MIN; false creates
			// channelIdDefault at IMPORTANCE_LOW. The builder below picks the matching id.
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
				// Must follow setVibrationPattern, which turns vibration back on for a non-empty
				// pattern.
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
			notificationBuilder = null;
			shortcutIntent = null;
			shortcutPendingIntent = null;
		} catch(Exception e){e.getStackTrace();}

		if (prefs.getBoolean("notifi_priority_min", true)) {

			notificationBuilder = new NotificationCompat.Builder(this, channelIdMin);

		} else {

			notificationBuilder = new NotificationCompat.Builder(this, channelIdDefault);

		}
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setSmallIcon(R.drawable.camera2);
		notificationBuilder.setWhen(0);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setAutoCancel(false);
		if (prefs.getBoolean("notifi_priority_min", true)) {
			notificationBuilder.setPriority(Notification.PRIORITY_MIN);
		}
		if (!prefs.getBoolean("notifi_priority_min", true)) {
			notificationBuilder.setPriority(Notification.PRIORITY_MAX);
		}
		notificationBuilder.setContentText(getString(R.string.te37));

		shortcutIntent = new Intent(getApplicationContext(),Capture_shortcut.class);
		// NEW_TASK is needed to start an activity from outside an activity, and CLEAR_TASK empties
		// any existing task so Capture_shortcut starts at its root.
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		shortcutPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, shortcutIntent, 0);
		notificationBuilder.setContentIntent(shortcutPendingIntent);

		// Id 789 is separate from the ids LayerService2 uses, so both notifications can show at
		// once.
		startForeground(789, notificationBuilder.build());
	}

}
