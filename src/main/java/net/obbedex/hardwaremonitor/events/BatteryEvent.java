/*
 * Wraps an Intent whose battery extras BatteryInfoData.onEvent reads.
 */
package net.obbedex.hardwaremonitor.events;

import android.content.Intent;

public class BatteryEvent {

    public final Intent intent;

    public BatteryEvent(Intent intent) {
        this.intent = intent;
    }
}
