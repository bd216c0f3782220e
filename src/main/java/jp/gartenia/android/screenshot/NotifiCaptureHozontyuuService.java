/*
 * Short-lived service that binds LayerService2 in onCreate. When connected, it calls
 * showCaptureNotification, then unbinds and stops itself. onStartCommand does no work, so repeated
 * starts of a live instance trigger nothing new.
 */
package jp.gartenia.android.screenshot;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NotifiCaptureHozontyuuService extends Service {

    private LayerService2 layerService;
    /**
     * Guards both directions: onCreate binds only when it is false, and unbindLayerService unbinds
     * only when it is true.
     */
    private boolean bound = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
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

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            try {
                layerService = ((LayerService2.LayerBinder) service).getService();
                // showCaptureNotification reads LayerService2's prefs, which is set only by a
                // start command. If LayerService2 was created just by this bind, the resulting
                // exception is swallowed and the steps below still run.
                layerService.showCaptureNotification();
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
        // BIND_AUTO_CREATE creates LayerService2 if needed; a service created this way gets no
        // onStartCommand.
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
