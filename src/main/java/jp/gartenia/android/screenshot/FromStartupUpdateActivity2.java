/*
 * A UI-less activity that starts ScreenSizeService and closes immediately. Any exception from
 * startService is caught, so finish still runs.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FromStartupUpdateActivity2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent screenSizeIntent = new Intent(getApplicationContext(), ScreenSizeService.class);
            startService(screenSizeIntent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        finish();
    }

}
