/*
 * Invisible step that starts NotifiCaptureFinishService from a notification action and closes
 * immediately.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotifiCaptureFinishActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            startService(new Intent(getApplicationContext(), NotifiCaptureFinishService.class));

        } catch(Exception e) {
            e.getStackTrace();
        }

        finish();

    }

}
