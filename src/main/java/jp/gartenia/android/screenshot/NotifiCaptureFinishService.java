/*
 * Short-lived service that stops the capture button. onCreate binds CaptureButtonService, and the
 * connection callback calls stopCaptureButton, unbinds and stops this service. onStartCommand only
 * returns START_NOT_STICKY, so the work is driven entirely by creation and the bind callback.
 */
package jp.gartenia.android.screenshot;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NotifiCaptureFinishService extends Service {

    private CaptureButtonService captureService;
    /**
     * Set as soon as bindService is requested, whatever its result; unbindCaptureService checks it
     * so the connection is unbound at most once.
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
                bindCaptureService();
            }
        } catch (Exception e) {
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
                // The cast needs CaptureButtonService in the same process returning its
                // LocalBinder; any failure is swallowed, and the unbind and stop below still run.
                captureService = ((CaptureButtonService.LocalBinder) service).getService();
                captureService.stopCaptureButton();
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

        @Override
        public void onServiceDisconnected(ComponentName className) {
            captureService = null;
        }
    };

    void bindCaptureService() {
        // BIND_AUTO_CREATE creates CaptureButtonService if it is not already running.
        bindService(new Intent(this, CaptureButtonService.class), connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    void unbindCaptureService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

}
