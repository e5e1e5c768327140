/*
 * Carries a CPU temperature in Celsius, which CpuInfoData.onEvent stores.
 */
package net.obbedex.hardwaremonitor.events;

public class CpuTempEvent {

    public final float temp;

    public CpuTempEvent(float temp) {
        this.temp = temp;
    }
}
