package permission;

import jp.gartenia.android.screenshot_trial.R;

/**
 * The permission guide's layouts.
 */
public final class Layouts {
    public static final int mp_activity_permission = R.layout.mp_activity_permission;
    public static final int mp_access_dialog = R.layout.mp_access_dialog;
}
