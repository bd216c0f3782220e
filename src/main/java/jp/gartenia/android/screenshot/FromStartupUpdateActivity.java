/*
 * A UI-less activity that starts FloatButtonService and finishes at once, letting something that
 * can launch an activity bring up the floating button.
 */
package jp.gartenia.android.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FromStartupUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent newintent = new Intent(getApplicationContext(), FloatButtonService.class);
            startService(newintent);
        }catch (Exception e){
            e.getStackTrace();
        }

        finish();

    }



}
