/*
 * Supplies one slide for the material intro screen library: its background and button colour
 * resources, and a view inflated from a slide layout that the SlideFragment base shows.
 */
package app.screenshot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.gartenia.android.screenshot_trial.R;

import agency.tango.materialintroscreen.SlideFragment;

public class CustomSlideFragment extends SlideFragment {
    @Override
    public int backgroundColor() {
        return R.color.custom_slide_background;
    }

    @Override
    public int buttonsColor() {
        return R.color.custom_slide_buttons;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Passing false leaves attaching to the fragment machinery, while the parent still
        // supplies layout parameters.
        return layoutInflater.inflate(R.layout.fragment_custom_slide4, viewGroup, false);
    }
}
