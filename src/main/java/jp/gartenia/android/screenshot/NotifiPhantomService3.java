/*
 * Holds the foreground for FloatButtonService. Each start command builds a minimal-priority
 * notification on its own channel, promotes this service to the foreground, then starts
 * FloatButtonService with the extra "notifi" set to true. It uses a channel separate from the
 * other holders, so the user can change its notification settings on their own.
 */
package jp.gartenia.android.screenshot;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import jp.gartenia.android.screenshot_trial.R;

public class NotifiPhantomService3 extends Service {

	NotificationManager notificationManager;
	NotificationCompat.Builder builder;
	Intent intent;
	PendingIntent pendingIntent;
	/**
	 * Differs from "my_channel_id_01", so this channel keeps its own name, description and user
	 * settings.
	 */
	String channelId = "my_channel_id_01000";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void showNotification() {
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			@SuppressLint("WrongConstant") NotificationChannel channel =
					new NotificationChannel(channelId, "Screenshot small button", NotificationManager.IMPORTANCE_MIN);
			channel.setDescription("Screenshot small button");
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

		builder =
				new NotificationCompat.Builder(
						this, channelId);
		builder.setSmallIcon(R.drawable.notifi);
		builder.setPriority(NotificationCompat.PRIORITY_MIN);

		// startForeground runs before FloatButtonService is started, so this service is already in
		// the foreground when that start is sent.
		startForeground(99999, builder.build());

		Intent intentx = new Intent(getApplicationContext(), FloatButtonService.class);
		intentx.putExtra("notifi", true);
		intentx.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Sent on every start command, so FloatButtonService can receive repeated start intents.
		startService(intentx);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intentx, int flags, int startId) {
		showNotification();
		return Service.START_NOT_STICKY;
	}

}
