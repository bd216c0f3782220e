/*
 * Stand-in for the intro-slides library, which no registry serves: the base slide. Written from
 * the callers in app.screenshot (each slide names its colours and inflates its own layout).
 */
package u6;

import androidx.fragment.app.Fragment;

public abstract class j_2 extends Fragment {

    /** The page background colour resource while this slide shows. */
    public abstract int c();

    /** The Next / Done buttons' colour resource while this slide shows. */
    public abstract int d();
}
