/*
 * Rating prompt: one second after the layout is set, a star animation plays. Either of two buttons
 * writes "reviewzumi" as true to the "swipe" preferences and closes the screen; the second button
 * also opens the app's market details page. Back presses are ignored, so a button is the only way
 * out.
 */
package jp.gartenia.android.screenshot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.gc.materialdesign.views.LayoutRipple;

import jp.gartenia.android.screenshot_trial.R;

public class Review extends FragmentActivity {

	SharedPreferences.Editor editor;

	LinearLayout firstLayout = null, secondLayout = null;
	LayoutRipple firstButton = null, secondButton = null;
	private SharedPreferences preferences = null;
	LottieAnimationView animationView;

	private void playStarAnimation() {
		try {
			animationView.playAnimation();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Both handlers write the same flag, so the stored value does not record which button was
	 * pressed.
	 */
	private void onLaterClicked(View v) {
		editor = preferences.edit();
		editor.putBoolean("reviewzumi", true);
		editor.apply();
		finish();
	}

	private void onRateClicked(View v) {
		editor = preferences.edit();
		editor.putBoolean("reviewzumi", true);
		editor.apply();
		// If no app handles the market URI, startActivity throws; the catch lets the flag stay
		// written and finish still run.
		try {
			Uri uri = Uri.parse("market://details?id=jp.gartenia.android.screenshot");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch (Exception e) {
			e.getStackTrace();
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.review);

			// Opens the same "swipe" file, with the same mode, that
			// ScreenPermissionSetsumeiService writes to.
			preferences = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

			firstButton = findViewById(R.id.button1);
			secondButton = findViewById(R.id.button2);

			firstLayout = findViewById(R.id.layout1);
			secondLayout = findViewById(R.id.layout2);

			animationView = findViewById(R.id.star);

			// playStarAnimation runs 1000 ms later through a Handler on this thread; any exception
			// from the animation is caught inside it.
			new Handler().postDelayed(() -> playStarAnimation(), 1000);

			// Both buttons get the same ripple speed of 120.
			firstButton.setRippleSpeed(120);
			secondButton.setRippleSpeed(120);

			firstButton.setOnClickListener(v -> onLaterClicked(v));
			secondButton.setOnClickListener(v -> onRateClicked(v));

		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	/**
	 * The empty override swallows Back, so the user must pick one of the two buttons.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
