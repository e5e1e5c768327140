/*
 * Builds BatteryEvents from hand-made battery intents that leave out or zero one extra at a time.
 * Each event is fed to a fresh BatteryInfoData, and the test checks the row texts and the donut
 * value that result.
 */
package net.obbedex.hardwaremonitor.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import net.obbedex.hardwaremonitor.events.BatteryEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoDataTest {
    /**
     * A new instance for every event, so no state from an earlier event carries over.
     */
    private static BatteryInfoData dataAfter(Intent intent) {
        BatteryInfoData data = new BatteryInfoData();
        data.onEvent(new BatteryEvent(intent));
        return data;
    }

    @Test
    public void zeroOrMissingTemperatureShowsNotAvailable() {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        // With no temperature extra, row 1 is the not-available text.
        assertArrayEquals(InfoItemData.NOT_AVAILABLE_TEXT, dataAfter(intent).getRow1Texts());
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // A temperature of 0 is treated the same as a missing one.
        assertArrayEquals(InfoItemData.NOT_AVAILABLE_TEXT, dataAfter(intent).getRow1Texts());
        // A level of 50 on a scale of 100 gives a donut value of 50.
        assertEquals(50, dataAfter(intent).getDonutValue());
    }

    @Test
    public void zeroScaleGivesNoLevelAndAMissingStatusStaysUnknown() {
        BatteryInfoData data = dataAfter(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 0));
        // A scale of 0 gives a donut value of 0 rather than a division by zero.
        assertEquals(0, data.getDonutValue());
        // Health and status are both left out, so rows 2 and 3 each read "Unknown" with an empty
        // unit.
        assertArrayEquals(new String[]{"Unknown", ""}, data.getRow2Texts());
        assertArrayEquals(new String[]{"Unknown", ""}, data.getRow3Texts());
    }
}
