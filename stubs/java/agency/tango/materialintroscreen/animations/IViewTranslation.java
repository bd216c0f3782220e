/*
 * Stand-in for material-intro-screen's view translation, which no registry serves. Written from
 * its caller, MainIntroActivity.
 */
package agency.tango.materialintroscreen.animations;

import android.view.View;

/** Applies a fraction from 0 (hidden) to 1 (shown) to a view. */
public interface IViewTranslation {
    void translate(View view, float percentage);
}
