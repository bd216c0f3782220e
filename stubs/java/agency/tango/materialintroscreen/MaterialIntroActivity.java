/*
 * Stand-in for material-intro-screen's intro activity, which no registry serves: an activity that
 * pages through the slides added with addSlide(), in the order added, on each slide's background
 * colour, with a Back button and a Next button that turns into Done on the last slide. Written
 * from its caller, MainIntroActivity.
 */
package agency.tango.materialintroscreen;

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

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

public class MaterialIntroActivity extends FragmentActivity {

    private final List<SlideFragment> slides = new ArrayList<>();
    private final ViewTranslationWrapper backButtonTranslationWrapper = new ViewTranslationWrapper();
    private ViewPager pager;
    private Button backButton;
    private Button nextButton;
    private boolean lastSlideAlphaExitTransition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // With the alpha exit, an empty page after the last slide is what the user swipes to.
                return position < slides.size() ? slides.get(position) : new Fragment();
            }

            @Override
            public int getCount() {
                return slides.size() + (lastSlideAlphaExitTransition ? 1 : 0);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The Back button enters while the first slide is left.
                backButtonTranslationWrapper.enter(backButton, position == 0 ? positionOffset : 1f);
                if (position == slides.size() - 1) {
                    pager.setAlpha(1f - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backButton = addButton(root, Gravity.BOTTOM | Gravity.START);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() - 1));
        nextButton = addButton(root, Gravity.BOTTOM | Gravity.END);
        nextButton.setOnClickListener(v -> onNextClicked());
        setContentView(root);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass adds its slides in onCreate; the first page is drawn once they are all in.
        backButtonTranslationWrapper.enter(backButton, 0f);
        showPage(pager.getCurrentItem());
    }

    /** Adds a slide after the ones already added. */
    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        pager.getAdapter().notifyDataSetChanged();
    }

    /** With true, swiping on past the last slide fades it out and finishes the intro. */
    public void enableLastSlideAlphaExitTransition(boolean enable) {
        lastSlideAlphaExitTransition = enable;
        pager.getAdapter().notifyDataSetChanged();
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    /** Done was pressed on the last slide, or the last slide was swiped away. */
    public void onFinish() {
    }

    private Button addButton(FrameLayout root, int gravity) {
        Button button = new Button(this);
        button.setBackgroundColor(Color.TRANSPARENT);
        root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    private void onNextClicked() {
        int position = pager.getCurrentItem();
        if (position + 1 < slides.size()) {
            pager.setCurrentItem(position + 1);
        } else {
            onFinish();
        }
    }

    private void showPage(int position) {
        if (slides.isEmpty()) {
            return;
        }
        if (position == slides.size()) {
            onFinish();
            return;
        }
        SlideFragment slide = slides.get(position);
        pager.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        backButton.setTextColor(ContextCompat.getColor(this, slide.buttonsColor()));
        nextButton.setTextColor(ContextCompat.getColor(this, slide.buttonsColor()));
        nextButton.setText(position + 1 < slides.size() ? "Next" : "Done");
    }
}
