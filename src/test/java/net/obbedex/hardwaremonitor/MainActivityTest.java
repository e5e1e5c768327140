/*
 * Drives the four cards of MainActivity under Robolectric by feeding each data source through a
 * shadow: a temperature sensor event, ActivityManager memory info, battery broadcasts and StatFs
 * stats. It then polls the card texts until they show the expected values. runFor and runUntil are
 * shared with AdsTest and StartApp. They advance the main looper in 50 ms steps while sleeping the
 * same real time, so the cards' AsyncTask reads, which run on a real thread, can finish. Each test
 * gets its own single-thread executor, which it shuts down afterwards.
 */
package net.obbedex.hardwaremonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.obbedex.hardwaremonitor.utils.HwUtils;
import net.obbedex.hardwaremonitor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ExecutorService mBackground;

    /**
     * The cards' reads of this test alone, in order as on the phone: not behind the reads that
     * earlier tests' screens left queued.
     */
    @Before
    public void ownBackgroundThread() {
        // overrideExecutor sends every AsyncTask to this new thread, so reads queued by earlier
        // tests' screens cannot delay this test's reads.
        mBackground = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
    }

    @After
    public void stopBackgroundThread() {
        // shutdownNow interrupts a read still running, so it does not carry over into the next
        // test.
        mBackground.shutdownNow();
    }

    /** Lets the main looper and the cards' background reads run for about this much real time. */
    static void runFor(long millis) throws InterruptedException {
        // Each pass idles the main looper for 50 ms of virtual time, then sleeps 50 ms of real
        // time. For example, runFor(1500) makes about 30 passes. The time is checked before each
        // pass, so a run can last up to one pass longer than asked.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the app until the condition holds, for at most ten seconds of real time. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 calls of runFor(100), about ten seconds. It stops as soon as the condition
        // holds and returns without failing on a timeout, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            runFor(100);
        }
    }

    private static String text(Activity activity, int itemId, int viewId) {
        // Every card reuses the same child ids, so the card is found first and the view is
        // searched only inside it.
        return ((TextView) activity.findViewById(itemId).findViewById(viewId)).getText().toString();
    }

    /** The value and units of a card's row, for example "25 °C". */
    private static String row(Activity activity, int itemId, int textId, int unitsId) {
        // The single space is always added, so an empty unit leaves a trailing space, as in "Good
        // ".
        return text(activity, itemId, textId) + " " + text(activity, itemId, unitsId);
    }

    private static String donut(Activity activity, int itemId) {
        // donut_title2 holds the card's percentage text, such as "45%".
        return text(activity, itemId, R.id.donut_title2);
    }

    /**
     * The scale is fixed at 100, so the level is already a percent. The temperature is in tenths
     * of a degree: 253 shows as "25 °C" and 250 as 77 °F.
     */
    private static Intent battery(int status, int level, int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
    }

    private static String batteryStatus(Activity activity) {
        return row(activity, R.id.info_item3, R.id.item_row3_text, R.id.item_row3_units);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void startShowsTheFourCards() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("CPU", text(activity, R.id.info_item1, R.id.item_title));
        assertEquals("RAM", text(activity, R.id.info_item2, R.id.item_title));
        assertEquals("Battery", text(activity, R.id.info_item3, R.id.item_title));
        assertEquals("External storage", text(activity, R.id.info_item4, R.id.item_title));
    }

    @Test
    public void cpuCardShowsUsageFromProcStatAndTheSensorTemperature() throws Exception {
        ShadowSensorManager sensors =
                shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        // A temperature sensor is registered before the screen starts, so the CPU card finds a
        // sensor and listens to it.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_TEMPERATURE);
        sensors.addSensor(sensor);

        // Half the cores busy in user time, which must count: about 50 %, not the system time's
        // few percent.
        AtomicBoolean spin = new AtomicBoolean(true);
        // Keeps half the cores, and always at least one, busy in user time.
        for (int i = 0; i < Math.max(1, Runtime.getRuntime().availableProcessors() / 2); i++) {
            new Thread(() -> {
                while (spin.get()) {
                    Math.sqrt(System.nanoTime());
                }
            }).start();
        }
        try {
            Activity activity = Robolectric.setupActivity(MainActivity.class);
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[]{41f}).build());
            // Waits for the temperature row first, then lets usage sampling run another 1.5
            // seconds.
            runUntil(() -> text(activity, R.id.info_item1, R.id.item_row1_text).equals("41"));
            runFor(1500);

            int usage = Integer.parseInt(donut(activity, R.id.info_item1).replace("%", ""));
            // The donut text, such as "53%", is parsed. The range from 30 to 100 allows for other
            // load on the host.
            assertTrue("usage " + usage, usage >= 30 && usage <= 100);
            assertEquals("41 \u00B0C",
                    row(activity, R.id.info_item1, R.id.item_row1_text, R.id.item_row1_units));
        } finally {
            // Runs even when an assert fails, so the spinning threads always stop.
            spin.set(false);
        }
    }

    @Test
    public void ramCardShowsUsedAndTotal() throws Exception {
        // The total comes from HwUtils, and availMem is set to half of it, so the donut should
        // read 50%.
        long total = (long) HwUtils.getTotalRamSize();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = total / 2;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(info);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        runUntil(() -> donut(activity, R.id.info_item2).equals("50%"));

        // Expected texts are formatted by the same getByteSize, so this checks the values used,
        // not the formatting. Used memory is total minus half, which includes the odd byte when
        // the total is odd.
        String[] used = Utils.getByteSize(total - total / 2);
        String[] all = Utils.getByteSize(total);
        assertEquals(used[0] + " " + used[1],
                row(activity, R.id.info_item2, R.id.item_row1_text, R.id.item_row1_units));
        assertEquals(all[0] + " " + all[1],
                row(activity, R.id.info_item2, R.id.item_row2_text, R.id.item_row2_units));
        assertEquals("50%", donut(activity, R.id.info_item2));
    }

    @Test
    public void batteryCardFollowsTheBroadcasts() throws Exception {
        // Sticky, so the receiver gets it the moment the screen registers at start.
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, 253));
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        runUntil(() -> donut(activity, R.id.info_item3).equals("45%"));

        assertEquals("45%", donut(activity, R.id.info_item3));
        assertEquals("25 \u00B0C",
                row(activity, R.id.info_item3, R.id.item_row1_text, R.id.item_row1_units));
        assertEquals("Good ",
                row(activity, R.id.info_item3, R.id.item_row2_text, R.id.item_row2_units));
        // Charging with the AC plug shows the plug type in parentheses inside the text. The unit
        // is empty.
        assertEquals("Charging (AC)", batteryStatus(activity));

        // A plain broadcast reaches the receiver the screen already registered.
        app().sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 44, 253));
        // Discharging shows no plug type, only the status and an empty unit.
        runUntil(() -> batteryStatus(activity).equals("Discharging "));
        assertEquals("Discharging ", batteryStatus(activity));
    }

    @Test
    public void storageCardShowsUsedAndTotalWithAFloorOfOnePercent() throws Exception {
        // Nothing used yet, then three quarters of 1,000,000 blocks of 4096 bytes.
        File storage = Environment.getExternalStorageDirectory();
        // Arguments are path, total blocks, free blocks and available blocks, so here all blocks
        // are free.
        ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        // Run after the stats are registered and before the screen starts.
        HwUtils.onAppCreated();
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        runUntil(() -> text(activity, R.id.info_item4, R.id.item_row1_text).equals("0"));
        runFor(1000);
        // With nothing used, the donut still reads 1%, not 0%.
        assertEquals("1%", donut(activity, R.id.info_item4));

        // 750,000 used blocks × 4096 = 3,072,000,000 bytes = 2.86 GB, and 4,096,000,000 bytes in
        // total = 3.81 GB, both divided by 1024³. 750,000 of 1,000,000 gives 75%.
        ShadowStatFs.registerStats(storage, 1000000, 250000, 250000);
        runUntil(() -> donut(activity, R.id.info_item4).equals("75%"));
        assertEquals("2.86 GB",
                row(activity, R.id.info_item4, R.id.item_row1_text, R.id.item_row1_units));
        assertEquals("3.81 GB",
                row(activity, R.id.info_item4, R.id.item_row2_text, R.id.item_row2_units));
        assertEquals("75%", donut(activity, R.id.info_item4));
    }

    @Test
    public void menuSwitchesEveryTemperatureRowAndTheChoiceIsSaved() throws Exception {
        // 250 is 25.0 °C, which becomes 77 °F. The sensor's 40 °C becomes 104 °F.
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, 250));
        ShadowSensorManager sensors =
                shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_TEMPERATURE);
        sensors.addSensor(sensor);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{40f}).build());
        runUntil(() -> text(activity, R.id.info_item1, R.id.item_row1_text).equals("40"));

        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_temp_unit));
        // Both temperature rows must switch, on the CPU card and the battery card.
        runUntil(() -> text(activity, R.id.info_item1, R.id.item_row1_units).equals("\u00B0F")
                && text(activity, R.id.info_item3, R.id.item_row1_units).equals("\u00B0F"));
        assertEquals("77 \u00B0F",
                row(activity, R.id.info_item3, R.id.item_row1_text, R.id.item_row1_units));
        assertEquals("104 \u00B0F",
                row(activity, R.id.info_item1, R.id.item_row1_text, R.id.item_row1_units));

        // A new start loads the saved unit.
        Utils.onAppCreated(app());
        // false means the Fahrenheit choice from the menu was stored and read back.
        assertFalse(Utils.showTempInCelsius());
    }

    @Test
    public void pauseStopsTheUpdatesAndASecondResumeWorks() throws Exception {
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, 253));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        runUntil(() -> batteryStatus(activity).equals("Charging (AC)"));

        controller.pause();
        // Sent while paused. If the receiver were still registered, it would change the status to
        // Full.
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_FULL, 100, 253));
        runFor(2500);
        // After 2.5 seconds the row must still show the status from before the pause.
        assertEquals("Charging (AC)", batteryStatus(activity));

        controller.resume();
        // On resume the screen registers again and receives the sticky Full broadcast, which shows
        // that a second resume restarts the updates.
        runUntil(() -> batteryStatus(activity).equals("Full "));
        assertEquals("Full ", batteryStatus(activity));
    }
}
