package permission;

import jp.gartenia.android.screenshot_trial.R;

/**
 * The permission guide's view ids.
 */
public final class Ids {
    public static final int ripple1 = R.id.ripple1;
    public static final int text1 = R.id.text1;
    public static final int anim1 = R.id.anim1;
    public static final int text1_title = R.id.text1_title;
    public static final int text1_setsumei = R.id.text1_setsumei;
    public static final int ripple2 = R.id.ripple2;
    public static final int text2 = R.id.text2;
    public static final int anim2 = R.id.anim2;
    public static final int text2_title = R.id.text2_title;
    public static final int text2_setsumei = R.id.text2_setsumei;
    public static final int ripple3 = R.id.ripple3;
    public static final int text3 = R.id.text3;
    public static final int anim3 = R.id.anim3;
    public static final int text3_title = R.id.text3_title;
    public static final int text3_setsumei = R.id.text3_setsumei;
    public static final int ripple4 = R.id.ripple4;
    public static final int text4 = R.id.text4;
    public static final int anim4 = R.id.anim4;
    public static final int text4_title = R.id.text4_title;
    public static final int text4_setsumei = R.id.text4_setsumei;
    public static final int ripple6 = R.id.ripple6;
    public static final int text6 = R.id.text6;
    public static final int anim6 = R.id.anim6;
    public static final int text6_title = R.id.text6_title;
    public static final int text6_setsumei = R.id.text6_setsumei;
    public static final int ripple7 = R.id.ripple7;
    public static final int text7 = R.id.text7;
    public static final int anim7 = R.id.anim7;
    public static final int text7_title = R.id.text7_title;
    public static final int text7_setsumei = R.id.text7_setsumei;
    public static final int ripple8 = R.id.ripple8;
    public static final int text8 = R.id.text8;
    public static final int anim8 = R.id.anim8;
    public static final int text8_title = R.id.text8_title;
    public static final int text8_setsumei = R.id.text8_setsumei;
    public static final int ripple9 = R.id.ripple9;
    public static final int text9 = R.id.text9;
    public static final int anim9 = R.id.anim9;
    public static final int text9_title = R.id.text9_title;
    public static final int text9_setsumei = R.id.text9_setsumei;
    public static final int ok_btn = R.id.ok_btn;
    public static final int cancel_btn = R.id.cancel_btn;
    public static final int access_text = R.id.access_text;
}
