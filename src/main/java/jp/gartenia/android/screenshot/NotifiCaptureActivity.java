/*
 * Invisible step between a notification tap and the capture. It measures the milliseconds since
 * reviewtime2; once that exceeds trial_period it opens MainActivity2, otherwise it starts
 * NotifiCaptureService if capture_button_service_syuuryoutyuu is false. It finishes at once either
 * way.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import jp.gartenia.android.screenshot_trial.R;

public class NotifiCaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

        long current = System.currentTimeMillis();
        // reviewtime2 defaults to 0, so with nothing stored the difference is the full current
        // epoch time in milliseconds, which is larger than any value an int trial_period can hold.
        long importTime = prefs.getLong("reviewtime2", 0);
        long timeDiff = current - importTime;
        if(timeDiff > Integer.parseInt(getString(R.string.trial_period))) {

            try {

                Intent intent2 = new Intent(getApplicationContext(), MainActivity2.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);

            } catch (Exception e) {
                e.getStackTrace();
            }

        } else {

            // Defaults to true, so with nothing stored no capture is started.
            if (!prefs.getBoolean("capture_button_service_syuuryoutyuu", true)) {

                try {
                    startService(new Intent(getApplicationContext(), NotifiCaptureService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

        }

        finish();

    }

}
