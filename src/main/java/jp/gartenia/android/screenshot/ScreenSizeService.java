package jp.gartenia.android.screenshot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import app.screenshot.OnScreenSizeChangedListener;
import app.screenshot.ScreenEdgeView;

/**
 * Keeps an invisible, untouchable, full-height overlay whose height follows the system bars, and
 * stores which bars are shown as "window_status" for the capture crop.
 */
public class ScreenSizeService extends Service implements OnScreenSizeChangedListener {
	WindowManager windowManager = null;
	ScreenEdgeView edgeView = null;
	private SharedPreferences prefs = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// prefs is set before the view is added, so the size callbacks below always have it.
		prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
		// edgeView doubles as the set-up-done flag, so repeated starts add no second overlay.
		if (edgeView == null) {
			try {
				// The overlay is one pixel wide and MATCH_PARENT high, so only its height carries
				// the bar state.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(1,
						WindowManager.LayoutParams.MATCH_PARENT,
						Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
								: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSPARENT);
				params.gravity = Gravity.START | Gravity.TOP;
				edgeView = new ScreenEdgeView(this);
				edgeView.setOnScreenSizeChangedListener(this);
				windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(edgeView, params);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		// The system does not restart this service after killing it.
		return Service.START_NOT_STICKY;
	}

	private void saveWindowStatus(int status) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("window_status", status);
		editor.apply();
	}

	// both bars shown
	@Override
	public void onPartialSize() {
		saveWindowStatus(0);
	}

	// status bar hidden
	@Override
	public void onLandscapeSize() {
		saveWindowStatus(1);
	}

	// navigation bar hidden
	@Override
	public void onSizePending() {
		saveWindowStatus(2);
	}

	// full screen
	@Override
	public void onFullScreenSize() {
		saveWindowStatus(3);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// removeView throws if the view was never added, and windowManager is still null if no
		// start ran.
		try {
			windowManager.removeView(edgeView);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
