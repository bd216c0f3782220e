/*
 * Binds to CaptureButtonService as soon as it is created, asks that service to hide its button,
 * then unbinds and stops itself, so each start performs one hide. The bound flag guards both the
 * bind in onCreate and the unbind made from the connection callback.
 */
package jp.gartenia.android.screenshot;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

public class NotifiCaptureService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			if (!bound) bindCaptureService();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private CaptureButtonService captureService;
	private boolean bound = false;

	/**
	 * All three steps run in the connection callback, each in its own try block, so a failed cast
	 * or hide still lets the unbind and stopSelf run.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				captureService = ((CaptureButtonService.LocalBinder) service).getService();
				captureService.hideButton();
			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				unbindCaptureService();
			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				stopSelf();
			} catch (Exception e) {
				e.getStackTrace();
			}

		}

		public void onServiceDisconnected(ComponentName name) {
			captureService = null;
		}
	};

	void bindCaptureService() {
		Intent i = new Intent(this, CaptureButtonService.class);
		bindService(i, connection, Context.BIND_AUTO_CREATE);
		// bound is set right after the bind request, before the connection arrives, so
		// unbindCaptureService has a binding to release when the callback calls it.
		bound = true;
	}

	void unbindCaptureService() {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

	private final IBinder binder = new LocalBinder();

	public static class LocalBinder extends Binder {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

}
