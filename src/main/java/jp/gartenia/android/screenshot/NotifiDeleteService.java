/*
 * Uses the same bind, act, unbind pattern against LayerService2: on creation it binds, calls
 * stopOverlay through the binder, then unbinds and stops itself. onBind returns null, so other
 * components can start it but cannot bind to it.
 */
package jp.gartenia.android.screenshot;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NotifiDeleteService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			if (!bound) bindLayerService();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	private LayerService2 layerService;
	private boolean bound = false;

	/**
	 * Each step is wrapped separately, so an exception from the cast or from stopOverlay does not
	 * skip the unbind and stopSelf that follow.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				layerService = ((LayerService2.LayerBinder) service).getService();
				layerService.stopOverlay();
			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				unbindLayerService();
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
			layerService = null;
		}
	};

	void bindLayerService() {
		Intent i = new Intent(this, LayerService2.class);
		bindService(i, connection, Context.BIND_AUTO_CREATE);
		// bound flips here so that unbindLayerService, called from the connection callback,
		// releases the binding.
		bound = true;
	}

	void unbindLayerService() {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

}
