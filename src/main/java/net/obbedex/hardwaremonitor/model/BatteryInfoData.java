/*
 * Turns the battery extras of an Intent into display texts for one info item. Each onEvent reads
 * temperature and level fresh, but maps health and status codes to text only when a code differs
 * from the last one seen. The row getters only read these cached fields. updateValues reads
 * nothing and just notifies the listener, so the values change only when onEvent is called.
 */
package net.obbedex.hardwaremonitor.model;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import net.obbedex.hardwaremonitor.R;
import net.obbedex.hardwaremonitor.events.BatteryEvent;

public class BatteryInfoData extends InfoItemData {

    /**
     * -1 matches the getIntExtra default, so an Intent without the status or health extra leaves
     * the initial "Unknown" text in place.
     */
    private int mStatusId = -1;
    private int mHealthId = -1;
    private float mTemp;
    private float mLevel;
    private float mVoltage;
    private String mStatus = "Unknown";
    private String mPlug = "";
    private String mHealth = "Unknown";

    @Override
    public int getDonutValue() {
        // Truncates the percentage, so 99.9 shows as 99.
        return (int) mLevel;
    }

    @Override
    public String[] getRow1Texts() {
        // A missing temperature extra reads as 0 and shows N/A; a real reading of exactly 0.0
        // degrees also shows N/A.
        return (mTemp == 0) ? NOT_AVAILABLE_TEXT : getTempTexts(mTemp);
    }

    @Override
    public String[] getRow2Texts() {
        return new String[]{mHealth, ""};
    }

    @Override
    public String[] getRow3Texts() {
        return new String[]{mStatus, mPlug};
    }

    @Override
    public StaticData getStaticData(Context ctx) {
        return new StaticData(ctx, R.string.battery_title, R.string.battery_donut_title,
                R.string.battery_row1_title, R.string.battery_row2_title,
                R.string.battery_row3_title);
    }

    @Override
    public void updateValues() {
        // nothing to update, just refresh the view
        mListener.onDataUpdated();
    }

    public void onEvent(BatteryEvent event) {

        Intent intent = event.intent;

        mTemp = getBatteryTemp(intent);
        mLevel = getBatteryLevel(intent);

        checkBatteryHealth(intent);
        checkBatteryStatus(intent);
    }

    private void checkBatteryStatus(Intent i) {
        int newBatteryStatus = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // The plug text is cleared and rebuilt only when the status code changes. Moving from USB
        // to AC while the status stays charging keeps the old plug text.
        if (newBatteryStatus != mStatusId) {
            mStatusId = newBatteryStatus;
            mPlug = "";
            mStatus = getBatteryStatus(i);
        }
    }

    /**
     * Switches on mStatusId, so the caller must store the new code first. The charging case also
     * sets mPlug as a side effect.
     */
    private String getBatteryStatus(Intent i) {
        String status;

        switch (mStatusId) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
            mPlug = getBatteryPlug(i);
            status = "Charging";
            break;
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
            status = "Discharging";
            break;
        case BatteryManager.BATTERY_STATUS_FULL:
            status = "Full";
            break;
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            status = "Not charging";
            break;
        default:
            status = "Unknown";
        }

        return status;
    }

    private String getBatteryPlug(Intent i) {
        String plug;
        int plugStatus = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        switch (plugStatus) {
        case BatteryManager.BATTERY_PLUGGED_AC:
            plug = "AC";
            break;
        case BatteryManager.BATTERY_PLUGGED_USB:
            plug = "USB";
            break;
        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
            plug = "WL";
            break;
        default:
            return "";
        }
        // For example, USB gives "(USB)". Unknown or missing plug codes return "" without
        // parentheses.
        return String.format("(%s)", plug);
    }

    private void checkBatteryHealth(Intent i) {
        int newBatteryHealth = i.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        if (newBatteryHealth != mHealthId) {
            mHealthId = newBatteryHealth;
            mHealth = getBatteryHealth();
        }
    }

    /**
     * Maps mHealthId, which checkBatteryHealth sets just before calling this. Unlisted codes give
     * "Unknown".
     */
    public String getBatteryHealth() {
        String health;

        switch (mHealthId) {
        case BatteryManager.BATTERY_HEALTH_COLD:
            health = "Cold";
            break;
        case BatteryManager.BATTERY_HEALTH_DEAD:
            health = "Dead";
            break;
        case BatteryManager.BATTERY_HEALTH_GOOD:
            health = "Good";
            break;
        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
            health = "Overheat";
            break;
        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
            health = "Over voltage";
            break;
        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
            health = "Failure";
            break;
        default:
            health = "Unknown";
        }

        return health;
    }

    private float getBatteryLevel(Intent i) {
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Guards the float division: without it a zero scale would give infinity or NaN rather
        // than 0.
        if (scale == 0) {
            return 0;
        }

        float level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // level is a float, so this is float division: level 3 on scale 4 gives 0.75 * 100 = 75.0.
        return (level / scale) * 100.0f;
    }

    private float getBatteryTemp(Intent i) {
        // The extra is in tenths of a degree Celsius: 315 becomes 31.5.
        return (float) i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }
}
