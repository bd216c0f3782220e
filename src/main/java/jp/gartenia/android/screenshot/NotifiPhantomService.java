/*
 * Runs as a foreground service with a minimal-priority notification and relays a show/hide flag to
 * LayerService2. Each start command reads the boolean extra "hyouji" into showLayer.
 * showNotification then creates the channel on API 26+, promotes the service to the foreground and
 * starts LayerService2 with the same extra. The channel id is the same one NotifiPhantomService2
 * uses, so both post into one channel.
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

public class NotifiPhantomService extends Service {

	NotificationManager notificationManager;
	NotificationCompat.Builder builder;
	Intent intent;
	PendingIntent pendingIntent;
	String channelId = "my_channel_id_01";
	/**
	 * Holds the last "hyouji" value; onStartCommand rewrites it before every showNotification
	 * call.
	 */
	boolean showLayer = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void showNotification() {
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; creating a channel with an id that already
		// exists does not fail, so repeating this on every start works.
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

		// startForeground comes after the channel is created because on API 26+ the notification's
		// channel must already exist.
		startForeground(999, builder.build());

		// Together the two ifs always forward showLayer unchanged; for example, hyouji=true starts
		// LayerService2 with hyouji=true.
		if (showLayer) {
			Intent intentx = new Intent(getApplicationContext(), LayerService2.class);
			intentx.putExtra("hyouji", true);
			intentx.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intentx);
		}

		if (!showLayer) {
			Intent intentx = new Intent(getApplicationContext(), LayerService2.class);
			intentx.putExtra("hyouji", false);
			intentx.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intentx);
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
		// A missing extra defaults to false, so LayerService2 then receives false.
		boolean hyo = intentx.getBooleanExtra("hyouji", false);
		if (hyo) showLayer = true;
		if (!hyo) showLayer = false;
		showNotification();
		return Service.START_NOT_STICKY;
	}

}
