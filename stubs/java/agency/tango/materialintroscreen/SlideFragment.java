/*
 * Stand-in for material-intro-screen's slide, which no registry serves: the base slide. Written
 * from the callers in app.screenshot (each slide names its colours and inflates its own layout).
 */
package agency.tango.materialintroscreen;

import androidx.fragment.app.Fragment;

public abstract class SlideFragment extends Fragment {

    /** The page background colour resource while this slide shows. */
    public abstract int backgroundColor();

    /** The Back, Next and Done buttons' colour resource while this slide shows. */
    public abstract int buttonsColor();
}
