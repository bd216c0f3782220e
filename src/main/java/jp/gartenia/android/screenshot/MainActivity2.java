/*
 * Runs the app's main screen. On each create it records the trial start and the display measures
 * the first time, opens the intro or the review screen, and wires the start and uploads buttons.
 * The start button walks a fixed order: the trial check, then the overlay permission, then the
 * screen-capture consent dialog with request code 1. The consent result lands in onActivityResult,
 * which stores it in static fields, resets flags in the "swipe" preferences and starts the capture
 * button service and, depending on notifi_pattern, the notification services. Services read the
 * stored values through the synchronized static getters, so onCreate must have run first.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import jp.gartenia.android.screenshot_trial.R;

/**
 * Main screen and launcher: first-start setup, the start button that asks for screen-capture
 * consent and starts the capture button, and the way to the upload settings. The services reach
 * the consent result and the Application through the static getters.
 */
public class MainActivity2 extends AppCompatActivity {

	/**
	 * These static fields are set only by onCreate and onActivityResult, and they outlive this
	 * activity for the services that read them through the getters below.
	 */
	private static MainActivity2 instance;
	private static Context appContext;
	private static MediaProjectionManager projectionManager;
	private static int captureResultCode;
	private static Intent captureResultData;
	private SharedPreferences prefs = null;
	private AppOpsManager appOpsManager;
	private AppOpsManager.OnOpChangedListener opChangedListener = null;
	TextView statusText;
	Button startButton;
	Button uploadsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		// The "swipe" file is the same one that ScreenSizeService and ServiceUtils open, so keys
		// written here are the ones those classes read.
		prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
		instance = this;
		appContext = getApplicationContext();
		projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		statusText = findViewById(R.id.main_status);
		startButton = findViewById(R.id.main_start);
		uploadsButton = findViewById(R.id.main_uploads);

		// The trial start is written once, on the first start, and never moved.
		boolean firstStart = !prefs.contains("reviewtime2");
		SharedPreferences.Editor editor = prefs.edit();
		if (firstStart) {
			editor.putLong("reviewtime2", System.currentTimeMillis());
			// Measures are taken only on the first start. ServiceUtils.shouldOpenMainActivity
			// stays true until metrics_width exists.
			storeDisplayMeasures(editor);
		}
		// The default save folder is written only when absent, so a folder already stored is kept.
		if (!prefs.contains("dir_name")) {
			editor.putString("dir_name", Environment.getExternalStorageDirectory() + File.separator
					+ Environment.DIRECTORY_PICTURES + File.separator + Environment.DIRECTORY_SCREENSHOTS);
		}
		// One commit covers both first-start writes and returns once they are stored, before the
		// intro or review screen is started.
		editor.commit();

		if (firstStart) {
			startActivity(new Intent(this, MainIntroActivity.class));
		} else if (!prefs.getBoolean("reviewzumi", false)) {
			startActivity(new Intent(this, Review.class));
		}
		if (isTrialOver()) {
			statusText.setText(R.string.main_trial_over);
		}
		startButton.setOnClickListener(v -> startCaptureButton());
		uploadsButton.setOnClickListener(v -> startActivity(new Intent(this, GoogleDriveActivity.class)));
	}

	/**
	 * The measures that CaptureButtonService sizes and crops the capture by, stored upright: the
	 * service swaps them itself for landscape.
	 */
	private void storeDisplayMeasures(SharedPreferences.Editor editor) {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		DisplayMetrics realMetrics = new DisplayMetrics();
		display.getRealMetrics(realMetrics);
		// Swapping in landscape keeps width the short side. For example, a landscape display of
		// 2400 by 1080 is stored as width 1080 and height 2400.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		editor.putInt("metrics_width", landscape ? metrics.heightPixels : metrics.widthPixels);
		editor.putInt("metrics_height", landscape ? metrics.widthPixels : metrics.heightPixels);
		editor.putInt("metrics_density", metrics.densityDpi);
		// The real metrics cover the whole display, while the plain metrics can leave out system
		// decorations, so both pairs are kept.
		editor.putInt("real_width", landscape ? realMetrics.heightPixels : realMetrics.widthPixels);
		editor.putInt("real_height", landscape ? realMetrics.widthPixels : realMetrics.heightPixels);
		editor.putInt("status_bar_size", systemDimension("status_bar_height"));
		editor.putInt("navigation_size", systemDimension("navigation_bar_height"));
	}

	private int systemDimension(String name) {
		// getIdentifier returns 0 when the platform has no such dimension, and 0 is then stored as
		// the size.
		int resourceId = getResources().getIdentifier(name, "dimen", "android");
		return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
	}

	private boolean isTrialOver() {
		// Elapsed milliseconds since reviewtime2 are compared strictly with trial_period read as
		// milliseconds. With a period of 86400000, a start 86400001 ms ago ends the trial, while
		// exactly 86400000 ms does not.
		return System.currentTimeMillis() - prefs.getLong("reviewtime2", 0) > Integer.parseInt(getString(R.string.trial_period));
	}

	private void startCaptureButton() {
		if (isTrialOver()) {
			statusText.setText(R.string.main_trial_over);
			Toast.makeText(getApplicationContext(), getString(R.string.main_trial_over), Toast.LENGTH_LONG).show();
		} else if (!Settings.canDrawOverlays(this)) {
			requestOverlayPermission();
		} else {
			// The explanation overlay shows before the first consent dialog only.
			if (!prefs.getBoolean("screen_permission_setsumeizumi", false)) {
				startService(new Intent(getApplicationContext(), ScreenPermissionSetsumeiService.class));
			}
			// Request code 1 is the only code that onActivityResult accepts.
			startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
		}
	}

	/**
	 * Watches the overlay op, then opens the settings page; PermissionAutobackService brings this
	 * screen back once the grant is seen.
	 */
	private void requestOverlayPermission() {
		// The flag is cleared before each trip to the settings page, so only a grant seen after
		// this call sets it.
		ServiceUtils.permissionGranted = false;
		// The null check keeps a second watcher from being registered while one is still waiting
		// for a grant.
		if (opChangedListener == null) {
			appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			opChangedListener = (op, pkg) -> {
				// The callback is filtered to this package and the overlay op before it counts as
				// a grant.
				if (getPackageName().equals(pkg) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
					ServiceUtils.permissionGranted = true;
					// Watching stops after the first matching change, and the listener is cleared
					// so a later request registers a fresh one.
					appOpsManager.stopWatchingMode(opChangedListener);
					opChangedListener = null;
				}
			};
			appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, getPackageName(), opChangedListener);
		}
		PermissionAutobackService.launchRequested = true;
		startService(new Intent(getApplicationContext(), PermissionAutobackService.class));
		startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
	}

	/**
	 * On consent, starts the same services as Capture_shortcut, with by_shortcut false.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and a cancelled or denied dialog leave every stored value unchanged.
		if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
			return;
		}
		// Keeping the result code and data statically lets services build the projection later
		// through the getters.
		captureResultCode = resultCode;
		captureResultData = data;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("by_shortcut", false);
		editor.putBoolean("capture_button_service_syuuryoutyuu", false);
		editor.apply();
		// A running FloatButtonService is bound only long enough to hide its button layout, then
		// unbound inside the callback.
		if (ServiceUtils.isServiceRunning(appContext, "FloatButtonService")) {
			bindService(new Intent(this, FloatButtonService.class), new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					((FloatButtonService.LocalBinder) service).getService().hideButtonLayout();
					unbindService(this);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			}, Context.BIND_AUTO_CREATE);
		}
		// notifi_pattern defaults to 2. Only pattern 3 starts NotifiPhantomService, and only while
		// ScreenSizeService is not running.
		if (prefs.getInt("notifi_pattern", 2) == 3 && !ServiceUtils.isServiceRunning(appContext, "ScreenSizeService")) {
			Intent intent = new Intent(getApplicationContext(), NotifiPhantomService.class);
			intent.putExtra("hyouji", true);
			startService(intent);
		}
		// From API 26, a service that must go foreground is started with startForegroundService,
		// and it then has to call startForeground itself.
		if (Build.VERSION.SDK_INT >= 26) {
			startForegroundService(new Intent(getApplicationContext(), CaptureButtonService.class));
		} else {
			startService(new Intent(getApplicationContext(), CaptureButtonService.class));
		}
		new Handler().postDelayed(() -> {
			// The pattern is read when the delayed task runs. Pattern 1, or 2 including the unset
			// default, starts LayerService2.
			if (prefs.getInt("notifi_pattern", 2) == 1 || prefs.getInt("notifi_pattern", 2) == 2) {
				startService(new Intent(getApplicationContext(), LayerService2.class));
			}
		}, 500);
		if (prefs.getBoolean("use_google_drive", false)) {
			startActivity(new Intent(this, GoogleDriveActivity2.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// main_activity_hyoujityuu is true only between onResume and onPause.
		prefs.edit().putBoolean("main_activity_hyoujityuu", true).apply();
	}

	@Override
	protected void onPause() {
		super.onPause();
		prefs.edit().putBoolean("main_activity_hyoujityuu", false).apply();
	}

	/**
	 * Each getter returns null, or 0 for the result code, until onCreate or a first granted
	 * consent has set its field.
	 */
	public synchronized static MainActivity2 getInstance() {
		return instance;
	}

	public synchronized static Context getAppContext() {
		return appContext;
	}

	public synchronized static MediaProjectionManager getProjectionManager() {
		return projectionManager;
	}

	public synchronized static int getCaptureResultCode() {
		return captureResultCode;
	}

	public synchronized static Intent getCaptureResultData() {
		return captureResultData;
	}
}
