/*
 * Shows a full-screen explanatory overlay window on the first start command and removes it when
 * the service stops. Every start writes "screen_permission_setsumeizumi" as true to the "swipe"
 * preferences. The overlay, a close-system-dialogs receiver and a Back key listener are set up
 * only while inflater is still null, so repeated starts do not stack windows. The close button,
 * the Back key and the system-dialog broadcast all call stopSelf, after which onDestroy
 * unregisters the receiver and removes the view.
 */
package jp.gartenia.android.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import jp.gartenia.android.screenshot_trial.R;

public class ScreenPermissionSetsumeiService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

    TextView closeButton;

	/**
	 * Shared by onStartCommand, which adds it, and onDestroy, which removes it; null until the
	 * first start.
	 */
	View overlayView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams layoutParams = null;
	LayoutInflater inflater = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Each cleanup step has its own try, so a receiver that was never registered does not
			// block removing the view.
			getApplicationContext().unregisterReceiver(closeReceiver);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			windowManager.removeView(overlayView);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@SuppressLint("WrongConstant")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			SharedPreferences.Editor editor;
			SharedPreferences sharedPreferences = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
			editor = sharedPreferences.edit();
			// Written before the overlay setup, so the flag is set even if the window cannot be
			// added.
			editor.putBoolean("screen_permission_setsumeizumi", true);
			editor.apply();

			// inflater doubles as the first-start marker; later starts skip straight to the
			// return.
			if (inflater == null) {
				try {
					inflater = LayoutInflater.from(this);
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					// TYPE_APPLICATION_OVERLAY is required from API 26; older versions use
					// TYPE_SYSTEM_ALERT. Both variants make a translucent window that fills the
					// screen and is centred.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						layoutParams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
								WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
										| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);
					} else {
						layoutParams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
								WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
										| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);
					}
					layoutParams.gravity = Gravity.CENTER;
				} catch (Exception e) {
					e.getStackTrace();
				}


				try {
					windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					overlayView = inflater.inflate(R.layout.screen_permission_setsumei_service, null);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					// Adding an overlay window needs the draw-over-other-apps permission; if this
					// fails, the catch lets setup go on to the receiver and listeners.
					windowManager.addView(overlayView, layoutParams);
				} catch (Exception e) {
					e.getStackTrace();
				}

				closeReceiver = new CloseDialogReceiver();
				IntentFilter filter = new IntentFilter();
				// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast, for example, when Home or Recents is
				// pressed, so those keys stop this service and remove the overlay.
				filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				getApplicationContext().registerReceiver(closeReceiver, filter);

				// attachKeyListener dereferences overlayView, so if inflation failed the outer
				// catch ends setup here, with the receiver already registered until onDestroy.
				keyHandler = new DialogKeyHandler();
				keyHandler.attachKeyListener();

				closeButton = overlayView.findViewById(R.id.dialog_button1);
				closeButton.setOnClickListener(v -> onCloseClicked(v));

			}
		} catch (Exception e) {
				e.getStackTrace();
		}

		return Service.START_NOT_STICKY;
	}

	private void onCloseClicked(View v) {
		stopSelf();
	}

	/**
	 * As an inner class, its onKey and attachKeyListener reach the enclosing service's overlayView
	 * and stopSelf.
	 */
	private final class DialogKeyHandler extends Activity {

		private boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only Back on key down stops the service; returning false leaves every key
			// unconsumed.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				stopSelf();
			}
			return false;
		}

		public void attachKeyListener() {
			overlayView.setOnKeyListener((v, keyCode, event) -> onKey(v, keyCode, event));
			// The view must be focusable and hold focus before its key listener receives any key
			// events.
			overlayView.setFocusableInTouchMode(true);
			overlayView.requestFocus();
		}
	}

	DialogKeyHandler keyHandler;
	CloseDialogReceiver closeReceiver = null;

	public class CloseDialogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any close-system-dialogs broadcast stops the service, which then removes the overlay
			// in onDestroy.
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
