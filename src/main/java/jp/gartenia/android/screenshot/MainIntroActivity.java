/*
 * Intro slideshow built on MaterialIntroActivity that shows four slides in the order they are
 * added. The back button is ignored, and the activity closes itself when the library reports that
 * the intro is complete.
 */
package jp.gartenia.android.screenshot;

import android.os.Bundle;
import android.view.View;

import app.screenshot.CustomSlideFragment;
import app.screenshot.EighthSlideFragment;
import app.screenshot.FifthSlideFragment;
import app.screenshot.SixthSlideFragment;

import agency.tango.materialintroscreen.MaterialIntroActivity;

public class MainIntroActivity extends MaterialIntroActivity {

	@Override
	public void onFinish() {
		super.onFinish();

		finish();

	}

	@Override
	public void onBackPressed() {}      // 戻るボタンを無効にする

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		enableLastSlideAlphaExitTransition(true);
		getBackButtonTranslationWrapper().setEnterTranslation(View::setAlpha);		// 透明から現れる方式

		// Slide order follows these calls.
		addSlide(new EighthSlideFragment());
		addSlide(new SixthSlideFragment());
		addSlide(new FifthSlideFragment());
		addSlide(new CustomSlideFragment());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
