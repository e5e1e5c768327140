package net.obbedex.hardwaremonitor;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Lets the main looper and the cards' background reads run for about this much real time. */
    static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static String title(Activity activity, int itemId) {
        return ((TextView) activity.findViewById(itemId).findViewById(R.id.item_title))
                .getText().toString();
    }

    @Test
    public void startShowsTheFourCards() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("CPU", title(activity, R.id.info_item1));
        assertEquals("RAM", title(activity, R.id.info_item2));
        assertEquals("Battery", title(activity, R.id.info_item3));
        assertEquals("External storage", title(activity, R.id.info_item4));
    }
}
