/*
 * Stand-in for material-intro-screen's translation wrapper, which no registry serves: holds the
 * translation a button gets as it enters. Written from its caller, MainIntroActivity.
 */
package agency.tango.materialintroscreen.animations;

import android.view.View;

public class ViewTranslationWrapper {

    private IViewTranslation enterTranslation;

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation enterTranslation) {
        this.enterTranslation = enterTranslation;
        return this;
    }

    /** Applies the enter translation, if one is set, at the given fraction. */
    public void enter(View view, float percentage) {
        if (enterTranslation != null) {
            enterTranslation.translate(view, percentage);
        }
    }
}
