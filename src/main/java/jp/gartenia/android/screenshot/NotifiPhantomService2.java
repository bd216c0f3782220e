/*
 * Keeps this service in the foreground with a minimal-priority notification and then starts
 * ScreenSizeService. Each start command repeats the whole sequence: channel setup on API 26+,
 * startForeground with its own notification id, then the ScreenSizeService start. It reuses the
 * channel id of NotifiPhantomService, so both share the "Screenshot Control" channel settings.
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

public class NotifiPhantomService2 extends Service {

	NotificationManager notificationManager;
	NotificationCompat.Builder builder;
	Intent intent;
	PendingIntent pendingIntent;
	String channelId = "my_channel_id_01";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void showNotification() {
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			@SuppressLint("WrongConstant") NotificationChannel channel =
					new NotificationChannel(channelId, "Screenshot Control", NotificationManager.IMPORTANCE_MIN);
			channel.setDescription("Screenshot Control");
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

		// This id differs from the ones the other foreground services in this package use, so each
		// of them keeps a separate notification.
		startForeground(666, builder.build());

		// The ScreenSizeService start is guarded, so an exception there leaves this service in the
		// foreground instead of escaping from onStartCommand.
		try {
			Intent screenSizeIntent = new Intent(getApplicationContext(), ScreenSizeService.class);
			startService(screenSizeIntent);
		} catch (Exception e1) {
			e1.getStackTrace();
		}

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
		// The incoming intent is ignored; every start re-posts the notification and starts
		// ScreenSizeService again.
		showNotification();
		return Service.START_NOT_STICKY;
	}

}
