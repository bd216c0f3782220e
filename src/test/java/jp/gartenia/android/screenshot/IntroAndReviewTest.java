/*
 * Drives the intro and review activities under Robolectric with native graphics, so their screens
 * render and can be saved as PNG files in the target folder. The intro test walks the pager one
 * slide at a time. On each slide it checks the page index and the slide text, checks that back is
 * ignored, and then taps Next or Done. The two review tests tap one button each, then check the
 * "reviewzumi" preference and whether a store intent was started. All three tests read prefs and
 * pass time through one Host.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.gc.materialdesign.views.LayoutRipple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.gartenia.android.screenshot_trial.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroAndReviewTest {
    private final Host host = new Host();

    /** Saves a picture of the activity's screen to target/NAME.png. */
    static void savePicture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero width
        // or height, so the activity must already be set up and measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    @Test
    public void theIntroPagesThroughItsFourSlidesInOrderAndDoneClosesIt() throws Exception {
        MainIntroActivity intro = Robolectric.buildActivity(MainIntroActivity.class).setup().get();
        // The stand-in's screen: its pager is the first view inside the content.
        ViewPager pager = (ViewPager) ((ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // These are the expected texts in pager order; the loop index i is both the expected page
        // and the picture number minus one (intro1 to intro4).
        int[] slides = {R.string.intro_1, R.string.intro_2, R.string.intro_3, R.string.intro_4};
        for (int i = 0; i < slides.length; i++) {
            host.run(300);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(texts(intro).contains(intro.getString(slides[i])));
            savePicture(intro, "intro" + (i + 1));
            // Back is pressed on every slide, and the intro must still be running afterwards.
            intro.onBackPressed();
            assertFalse(intro.isFinishing());
            ArrayList<View> next = new ArrayList<>();
            // Only the last slide is looked up by "Done"; with four slides that is i == 3. Exactly
            // one matching view must exist, so a slide that shows both labels or neither fails.
            intro.getWindow().getDecorView().findViewsWithText(next, i == slides.length - 1 ? "Done" : "Next", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, next.size());
            next.get(0).performClick();
        }
        // Done on the fourth slide is the only click that finishes the intro.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterClosesTheReviewAndRecordsTheAnswer() throws Exception {
        Review review = Robolectric.buildActivity(Review.class).setup().get();
        host.run(1100);
        savePicture(review, "review");
        // Back is ignored on the review screen too, so only a button can close it.
        review.onBackPressed();
        assertFalse(review.isFinishing());
        ((LayoutRipple) review.findViewById(R.id.button1)).getChildView().performClick();
        // Later still stores reviewzumi as true; MainScreenTest shows that this flag stops the
        // review from opening again.
        assertTrue(host.prefs.getBoolean("reviewzumi", false));
        assertTrue(review.isFinishing());
        // Later opens no activity; only Rate leads to the store.
        assertEquals(null, shadowOf(review).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheStorePageAndRecordsTheAnswer() {
        Review review = Robolectric.buildActivity(Review.class).setup().get();
        ((LayoutRipple) review.findViewById(R.id.button2)).getChildView().performClick();
        assertTrue(host.prefs.getBoolean("reviewzumi", false));
        Intent market = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store URI names the package jp.gartenia.android.screenshot, not the screenshot_trial
        // package that R comes from.
        assertEquals(Uri.parse("market://details?id=jp.gartenia.android.screenshot"), market.getData());
        assertTrue(review.isFinishing());
    }
}
