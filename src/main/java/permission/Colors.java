package permission;

import jp.gartenia.android.screenshot_trial.R;

/**
 * The permission guide's step text colours: active and dimmed.
 */
public final class Colors {
    public static final int mp_textColor = R.color.mp_textColor;
    public static final int mp_textColor16 = R.color.mp_textColor16;
}
