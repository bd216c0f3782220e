/*
 * Shortcut entry point that either hands off to MainActivity2 or, when drawing over other apps is
 * allowed, asks the system for screen-capture consent. On approval it keeps the consent result in
 * static fields, which other components read through the synchronized getters after this activity
 * has finished. It then hides the floating button through a one-shot binding to
 * FloatButtonService, starts CaptureButtonService, and, depending on notifi_pattern, starts
 * NotifiPhantomService at once or LayerService2 500 ms later. The static fields outlive the
 * activity: the getters return the last values set, or null and 0 before the first onCreate and
 * approval.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import java.io.File;

import jp.gartenia.android.screenshot_trial.R;

public class Capture_shortcut extends Activity{

	/**
	 * Set only in the permission branch of onCreate, so it stays null when the overlay permission
	 * is refused; onActivityResult relies on it being set.
	 */
	private SharedPreferences prefs = null;
	private static Context appContext;
	private static MediaProjectionManager projectionManager;
	private static Capture_shortcut instance;
	private static int resultCode;
	private static Intent resultData;
	private FloatButtonService floatService;
	/**
	 * True between bindService and unbindService, so unbindFloatService releases the connection at
	 * most once per bind.
	 */
	private boolean bound = false;

	/**
	 * notifi_pattern defaults to 2, so LayerService2 also starts when the key was never written;
	 * values such as 3 skip it.
	 */
	private void startLayerService() {
		if (prefs.getInt("notifi_pattern", 2) == 1
				|| prefs.getInt("notifi_pattern", 2) == 2) {
			startService(new Intent(getApplicationContext(),
					LayerService2.class));
		}
	}

	/**
	 * Each connection is one-shot: it hides the button layout and unbinds at once. The two steps
	 * catch their errors separately, so the unbind is still tried when hideButtonLayout throws.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				FloatButtonService.LocalBinder binder = (FloatButtonService.LocalBinder) service;
				floatService = binder.getService();
				floatService.hideButtonLayout();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				unbindFloatService();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			floatService = null;
		}
	};

	/**
	 * bound is set here so that both the connection callback and onDestroy know an unbind is still
	 * due.
	 */
	void bindFloatService() {
		Intent intent = new Intent(Capture_shortcut.this, FloatButtonService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	void unbindFloatService() {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

	public static boolean hasOverlayPermission(Context context) {
		return Settings.canDrawOverlays(context);
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode,
			final Intent data) {
		// 1 is the request code passed to startActivityForResult in onCreate; if the user
		// declines, the activity finishes and stores nothing.
		if (1 == requestCode) {
			if (resultCode != Activity.RESULT_OK) {
				finish();
			} else {
				// Kept static so services started below can build a projection from getResultCode
				// and getResultData after finish().
				Capture_shortcut.resultCode = resultCode;
				Capture_shortcut.resultData = data;
				SharedPreferences.Editor editor = prefs.edit();
				// by_shortcut true makes CapturingAnimationService reach the Application through
				// Capture_shortcut.getInstance instead of MainActivity2.
				editor.putBoolean("by_shortcut", true);
				editor.apply();
				// Binds only to an already running FloatButtonService, because BIND_AUTO_CREATE
				// would otherwise create it just to hide its buttons.
				if (ServiceUtils.isServiceRunning(appContext, "FloatButtonService")) {
					try {
						if (!bound) {
							bindFloatService();
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				try {
					// With pattern 3, NotifiPhantomService starts with extra hyouji set to true,
					// unless ScreenSizeService is already running.
					if (prefs.getInt("notifi_pattern", 2) == 3) {
						try {
							if (!ServiceUtils.isServiceRunning(appContext, "ScreenSizeService")) {
								Intent intent = new Intent(getApplicationContext(), NotifiPhantomService.class);
								intent.putExtra("hyouji", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startService(intent);
							}
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
					try {
						// From API 26 a service must be started with startForegroundService, and
						// it must then call startForeground itself.
						if (Build.VERSION.SDK_INT >= 26) {
							startForegroundService(new Intent(getApplicationContext(),
									CaptureButtonService.class));
						} else {
							startService(new Intent(getApplicationContext(),
									CaptureButtonService.class));
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						SharedPreferences.Editor editor2 = prefs.edit();
						editor2.putBoolean("capture_button_service_syuuryoutyuu", false);
						editor2.apply();
					} catch (Exception e) {
						e.getStackTrace();
					}
					// The runnable holds self, so LayerService2 still starts 500 ms later even
					// though finish() runs right after this.
					final Capture_shortcut self = this;
					new Handler()
							.postDelayed(new Runnable() {
								@Override
								public void run() {
									self.startLayerService();
								}
							}, 500);
				} catch (Exception e) {
					e.getStackTrace();
				}
				finish();
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When this returns true, MainActivity2 opens in a new task and the capture flow is
		// skipped.
		boolean installed = ServiceUtils.shouldOpenMainActivity(this);
		if (installed) {
			Intent intent = new Intent(getApplicationContext(),
					MainActivity2.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Capture_shortcut.this.finish();
		} else {
			if (hasOverlayPermission(this)) {
				prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
				// On API 30 and later, dir_name becomes the external storage root joined with the
				// Pictures and Screenshots directory names.
				if (Build.VERSION.SDK_INT >= 30) {
					try {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("dir_name", Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ Environment.DIRECTORY_PICTURES
								+ File.separator
								+ Environment.DIRECTORY_SCREENSHOTS);
						editor.apply();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				try {
					// Builds the legacy shortcut result: an intent that relaunches this activity
					// with CLEAR_TASK, plus the icon and the app name. It only matters when a
					// launcher started this activity for a result.
					Intent i = new Intent(getApplicationContext(),
							Capture_shortcut.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					Intent intent = new Intent();
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(
									getApplicationContext(),
									R.drawable.icon_short));
					intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
					setResult(RESULT_OK, intent);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("by_shortcut", true);
					editor.apply();
				} catch (Exception e) {
					e.getStackTrace();
				}
				// Set before the consent request, so getInstance and getAppContext already work
				// while the dialog is open.
				appContext = getApplicationContext();
				instance = this;
				projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
				// use_google_drive defaults to false; when it is true, GoogleDriveActivity2 opens
				// in a new task alongside the consent dialog.
				if (prefs.getBoolean("use_google_drive",false)) {
					Intent intent = new Intent(this, GoogleDriveActivity2.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} else {   
				// 「他のアプリの上に表示」が許可されていない場合
				try {
					Toast.makeText(getApplicationContext(), getString(R.string.te203),
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.getStackTrace();
				}
				// Without the permission the activity finishes after the toast, and prefs and the
				// static fields are left untouched.
				finish();
			}

		}
	}

	public synchronized static Capture_shortcut getInstance() {
		return instance;
	}

	public synchronized static Context getAppContext() {
		return appContext;
	}

	public synchronized static int getResultCode() {
		return resultCode;
	}

	public synchronized static Intent getResultData() {
		return resultData;
	}

	public synchronized static MediaProjectionManager getProjectionManager() {
		return projectionManager;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindFloatService();
	}
}
