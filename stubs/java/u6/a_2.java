/*
 * Stand-in for the intro-slides library, which no registry serves: an activity that pages through
 * the slides added with D(), in the order added, with a Next button that turns into Done on the
 * last slide. Written from its caller, MainIntroActivity.
 */
package u6;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends FragmentActivity {

    /** Applies a fraction from 0 (page away) to 1 (page shown) to a page's view. */
    public interface PageFraction {
        void apply(View view, float fraction);
    }

    /** The pager; f() sets the page transition. */
    public static class Pager extends ViewPager {
        public Pager(Context context) {
            super(context);
        }

        public void f(PageFraction fraction) {
            setPageTransformer(false, (page, position) -> fraction.apply(page, 1f - Math.min(1f, Math.abs(position))));
        }
    }

    private final List<j_2> slides = new ArrayList<>();
    private Pager pager;
    private Button nextButton;
    private boolean colorTransition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        pager = new Pager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nextButton = new Button(this);
        nextButton.setBackgroundColor(Color.TRANSPARENT);
        nextButton.setOnClickListener(v -> onNextClicked());
        root.addView(nextButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass adds its slides in onCreate; the first page is drawn once they are all in.
        showPage(pager.getCurrentItem());
    }

    /** Adds a slide after the ones already added. */
    public void D(Fragment fragment) {
        slides.add((j_2) fragment);
        pager.getAdapter().notifyDataSetChanged();
    }

    /** With true, the page background follows each slide's colour; else the first slide's stays. */
    public void F(boolean colorTransition) {
        this.colorTransition = colorTransition;
    }

    public Pager H() {
        return pager;
    }

    /** Done was pressed on the last slide. */
    public void N() {
    }

    private void onNextClicked() {
        int position = pager.getCurrentItem();
        if (position + 1 < slides.size()) {
            pager.setCurrentItem(position + 1);
        } else {
            N();
        }
    }

    private void showPage(int position) {
        if (slides.isEmpty()) {
            return;
        }
        j_2 slide = slides.get(position);
        if (colorTransition || position == 0) {
            pager.setBackgroundColor(ContextCompat.getColor(this, slide.c()));
        }
        nextButton.setTextColor(ContextCompat.getColor(this, slide.d()));
        nextButton.setText(position + 1 < slides.size() ? "Next" : "Done");
    }
}
