/*
 * Trampoline activity that opens the system notification settings for channel
 * "my_channel_id_0111111" and then finishes at once. That channel is the one
 * PermissionAutobackService creates. This activity is the tap target of that service's
 * notification.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class NotifiSettingActivity100 extends Activity {

	public void openChannelSettings(String notificationChannel, Context context) {
		Intent intent = new Intent();
		// On API 28+ the intent also carries FLAG_ACTIVITY_NEW_TASK; the API 26 to 27 branch sets
		// the same action and extras without it. Below API 26 the intent gets no action or extras,
		// and any exception from startActivity is caught in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A null channel id falls back to the app-level notification settings page.
			if (notificationChannel != null) {
				intent.setAction(
						android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
				intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, notificationChannel);
			} else {
				intent.setAction(
						android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			}
			intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationChannel != null) {
				intent.setAction(
						android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
				intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, notificationChannel);
			} else {
				intent.setAction(
						android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			}
			intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			openChannelSettings(
					"my_channel_id_0111111", NotifiSettingActivity100.this);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// finish runs whether or not the settings screen opened, so this activity does not stay on
		// screen.
		NotifiSettingActivity100.this.finish();
	}
}
