package jp.gartenia.android.screenshot;

import android.os.Bundle;
import android.view.View;

import app.screenshot.CustomSlideFragment;
import app.screenshot.EighthSlideFragment;
import app.screenshot.FifthSlideFragment;
import app.screenshot.SixthSlideFragment;

public class MainIntroActivity extends u6.a_2 {

	@Override
	public void N() {
		super.N();

		// Closes the intro once the inherited handler has run.
		finish();

	}

	@Override
	public void onBackPressed() {}      // 戻るボタンを無効にする

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		F(true);
		H().f(View::setAlpha);		// 透明から現れる方式

		// Slides appear in the order they are added here.
		D(new EighthSlideFragment());
		D(new SixthSlideFragment());
		D(new FifthSlideFragment());
		D(new CustomSlideFragment());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
