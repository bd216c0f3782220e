/*
 * Finds the app's launcher activity through the package manager and starts it under Robolectric.
 * It gathers the texts of every visible view on that screen and draws the whole window into a
 * bitmap. The checks on which class launched and on the start label come last, so the image is
 * written even when a check fails.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.MediaStoreProvider;

/**
 * The start: MainActivity2 from the launcher intent. Prints what the screen shows and saves a PNG
 * of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is installed before setup() runs, so anything the activity does while it is
        // created already reaches it.
        MediaStoreProvider.install();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, and that lays out
        // the decor view; the launch intent is passed so that getIntent() returns it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen of " + launcher.getSimpleName() + ": " + texts);
        View root = activity.getWindow().getDecorView();
        // The width and height are nonzero only after layout; a zero size would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes into the build's target folder, which must already exist; try-with-resources
        // closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(MainActivity2.class, launcher);
        // contains() needs the whole text of one TextView to equal the resource string exactly.
        assertTrue(texts.contains(activity.getString(jp.gartenia.android.screenshot_trial.R.string.main_start)));
    }

    /**
     * Walks the tree depth-first with each parent before its children. An INVISIBLE or GONE view
     * cuts off its whole subtree, and buttons count because they are TextViews.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
