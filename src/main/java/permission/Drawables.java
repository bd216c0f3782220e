package permission;

import jp.gartenia.android.screenshot_trial.R;

/**
 * The permission guide's step badges: active and dimmed.
 */
public final class Drawables {
    public static final int mp_rounded_textview = R.drawable.mp_rounded_textview;
    public static final int mp_rounded_textview2 = R.drawable.mp_rounded_textview2;
}
