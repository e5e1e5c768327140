/*
 * Tests the two ad slots on the main screen. Each test writes the ads as lines of
 * "title|text|image URL|target URI" to a temporary file, passes its path in a system property, and
 * replaces the AdsMgr singleton with a fresh one. It then starts MainActivity and polls with
 * MainActivityTest.runUntil until the slots, the divider and the images have appeared. Image
 * widths of 11 and 13 pixels show which picture landed in which slot. After each test the ads are
 * reset to none, so other test classes start the main screen without ads.
 */
package net.obbedex.hardwaremonitor;

import static net.obbedex.hardwaremonitor.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.obbedex.hardwaremonitor.utils.AdsMgr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Loads the ads as App does at its start, from a file of the given lines or, with none, from
     * no file. A fresh AdsMgr each time, as in a new process.
     */
    private static void loadAds(String... lines) throws Exception {
        // With no lines, the property is cleared, so the manager finds no ads file.
        if (lines.length == 0) {
            System.clearProperty("appnext.ads");
        } else {
            File ads = File.createTempFile("ads", ".txt");
            ads.deleteOnExit();
            // Each argument becomes one line of the file.
            Files.write(ads.toPath(), Arrays.asList(lines));
            System.setProperty("appnext.ads", ads.getPath());
        }
        // sInstance is a private static field. Setting it to null makes init build a new manager
        // instead of keeping the one from an earlier test.
        Field instance = AdsMgr.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdsMgr.init(RuntimeEnvironment.getApplication());
    }

    /** A file: URL of a PNG of the given width. */
    private static String image(int width) throws Exception {
        File png = File.createTempFile("image", ".png");
        png.deleteOnExit();
        // The width is the only marker. The height is always 10.
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        return "file://" + png.getPath();
    }

    private static String text(View slot, int id) {
        return ((TextView) slot.findViewById(id)).getText().toString();
    }

    private static int imageWidth(View slot) {
        ImageView image = (ImageView) slot.findViewById(R.id.ad_image);
        // Returns -1 while the slot shows no bitmap, so a poll on the width keeps waiting until
        // the image has loaded.
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static ActivityController<MainActivity> startWithTwoAds() throws Exception {
        loadAds("First|Counts steps|" + image(11) + "|market://details?id=first",
                "Second|Plays chess|" + image(13) + "|market://details?id=second");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void noAds() throws Exception {
        loadAds();
    }

    @Test
    public void twoAdsFillBothSlotsAndExpandThem() throws Exception {
        Activity activity = startWithTwoAds().get();
        View slot1 = activity.findViewById(R.id.ad_item1);
        View slot2 = activity.findViewById(R.id.ad_item2);
        View divider = activity.findViewById(R.id.ad_divider1);
        // The expanded height an ad slot must reach, read from the same dimension resource the
        // layout uses.
        int height = activity.getResources().getDimensionPixelSize(R.dimen.ad_item_height);
        // Waits for the end of the expansion and for both images. runUntil gives up silently after
        // about ten seconds, so a timeout shows up as a failed assert below.
        runUntil(() -> divider.getVisibility() == View.VISIBLE
                && slot2.getLayoutParams().height == height
                && imageWidth(slot1) == 11 && imageWidth(slot2) == 13);

        assertEquals("First", text(slot1, R.id.ad_title));
        // The ad's text is followed by a blank line and a fixed download prompt.
        assertEquals("Counts steps\n\nClick to download!", text(slot1, R.id.ad_text));
        assertEquals("Second", text(slot2, R.id.ad_title));
        assertEquals("Plays chess\n\nClick to download!", text(slot2, R.id.ad_text));
        assertEquals(11, imageWidth(slot1));
        assertEquals(13, imageWidth(slot2));
        assertEquals(View.VISIBLE, slot1.getVisibility());
        assertEquals(View.VISIBLE, slot2.getVisibility());
        assertEquals(height, slot1.getLayoutParams().height);
        assertEquals(height, slot2.getLayoutParams().height);
        assertEquals(View.VISIBLE, divider.getVisibility());
    }

    @Test
    public void aClickOpensTheAdAndThanks() throws Exception {
        Activity activity = startWithTwoAds().get();
        View slot2 = activity.findViewById(R.id.ad_item2);
        runUntil(() -> slot2.getVisibility() == View.VISIBLE);

        slot2.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=second", opened.getDataString());
        // The click both opens the target URI and shows this toast.
        assertEquals("Thank you for your interest!\nLoading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slotsWithoutAnAdStayHidden() throws Exception {
        loadAds();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // 1.5 seconds is long enough for an ad to appear had one been loaded, so GONE here means
        // the slots stay hidden with no ads.
        MainActivityTest.runFor(1500);
        assertEquals(View.GONE, activity.findViewById(R.id.ad_item1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_divider1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_item2).getVisibility());

        // A second start with a single ad fills only the first slot.
        loadAds("Only|One ad|" + image(11) + "|market://details?id=only");
        activity = Robolectric.setupActivity(MainActivity.class);
        View slot1 = activity.findViewById(R.id.ad_item1);
        runUntil(() -> slot1.getVisibility() == View.VISIBLE);
        // Runs well past the first slot's appearance, so a second slot would have time to show if
        // it were going to.
        MainActivityTest.runFor(2500);
        assertEquals("Only", text(slot1, R.id.ad_title));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_item2).getVisibility());
    }

    @Test
    public void aClosedScreenLeavesItsAdSlotsAlone() throws Exception {
        // One screen closes before any ad comes, the other while its first ad expands.
        loadAds();
        // Destroyed before any ad was loaded for it.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Frames then come only as the clock moves, so the expansion is still running.
        ShadowChoreographer.setPaused(true);
        startWithTwoAds().pause().stop().destroy();
        // There are no asserts. The test passes if nothing throws while the pending ad callbacks
        // and frames run against the destroyed screens.
        MainActivityTest.runFor(2500);
    }
}
