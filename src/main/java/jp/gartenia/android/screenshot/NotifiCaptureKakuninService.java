/*
 * Short-lived service that binds LayerService2 in onCreate. When connected, it calls
 * showCaptureControls, then unbinds and stops itself. Its own binder carries no methods, and
 * onUnbind returns true so a later bind reaches the empty onRebind. onStartCommand does no work.
 */
package jp.gartenia.android.screenshot;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

	public class NotifiCaptureKakuninService extends Service {

		public static class KakuninBinder extends Binder {
		}

		private final IBinder binder = new KakuninBinder();

		private LayerService2 layerService;
		/**
		 * Set when the bind is requested and cleared on unbind, so the connection is never unbound
		 * twice.
		 */
		private boolean bound = false;

		@Override
		public IBinder onBind(Intent intent) {
			return binder;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			try {

				if (!bound) {

					bindLayerService();

				}

			} catch(Exception e) {
				e.getStackTrace();
			}

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {

			return START_NOT_STICKY;
		}

		@Override
		public boolean onUnbind(Intent intent) {
			return true;
		}

		@Override
		public void onRebind(Intent intent) {}

		private final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {

				try {
					layerService = ((LayerService2.LayerBinder) service).getService();
					// showCaptureControls catches its own failures and stops LayerService2, so
					// this catch mostly covers a failed binder cast.
					layerService.showCaptureControls();
				} catch(Exception e) {
					e.getStackTrace();
				}

				try {
					unbindLayerService();
				} catch(Exception e) {
					e.getStackTrace();
				}

				try {
					stopSelf();
				} catch(Exception e) {
					e.getStackTrace();
				}

			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				layerService = null;
			}
		};

		void bindLayerService() {
			// BIND_AUTO_CREATE creates LayerService2 if needed; LayerService2 must already have
			// had a start command for its prefs to be set.
			bindService(new Intent(this, LayerService2.class), connection, Context.BIND_AUTO_CREATE);
			bound = true;
		}

		void unbindLayerService() {
			if (bound) {
				unbindService(connection);
				bound = false;
			}
		}

	}
