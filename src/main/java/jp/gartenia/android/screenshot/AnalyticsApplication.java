/*
 * Application object that holds one captured Bitmap in memory. CaptureLinkService reads it through
 * getCapturedBitmap, and clearCapturedBitmap drops the reference.
 */
package jp.gartenia.android.screenshot;

import android.app.Application;
import android.graphics.Bitmap;

public class AnalyticsApplication extends Application {

    private Bitmap capturedBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public Bitmap getCapturedBitmap() {
        return capturedBitmap;
    }

    public void setCapturedBitmap(Bitmap bitmap) {
        capturedBitmap = bitmap;
    }

    public void clearCapturedBitmap() {
        capturedBitmap = null;
    }
}
