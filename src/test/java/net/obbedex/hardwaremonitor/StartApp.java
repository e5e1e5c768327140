/*
 * Starts the app the way the README's command runs it and reports what the screen shows. Native
 * graphics mode makes drawing produce real pixels. The qualifiers fix the screen at 360 by 640 dp,
 * which sets the size of the decor view and so of the image. Texts are gathered per card from
 * visible views only, so hidden ad slots print as an empty "[card]" line.
 */
package net.obbedex.hardwaremonitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, not a test: starts the app under Robolectric, lets it refresh for a few
 * seconds, prints each card's visible texts and writes the screen to target/screen.png.
 * Run it with mvn test -Dtest=StartApp (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // Four seconds of looper steps and real time, so background reads and ads have arrived.
        MainActivityTest.runFor(4000);

        int[] cards = {R.id.info_item1, R.id.info_item2, R.id.info_item3, R.id.info_item4,
                R.id.ad_item1, R.id.ad_item2};
        for (int card : cards) {
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.findViewById(card), texts);
            // Each text follows the prefix with a leading space.
            System.out.println("[card]" + texts);
        }

        View root = activity.getWindow().getDecorView();
        // ARGB_8888 at the decor view's laid-out size, so the whole window fits.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE stops the walk, so nothing inside a hidden or gone subtree is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Checked before ViewGroup, so any TextView subclass prints its own text and is not
        // searched further.
        if (view instanceof TextView) {
            texts.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
