/*
 * Tracks CPU usage, current and maximum frequency, and temperature for one info item. The maximum
 * frequency is read once in the constructor. Each updateValues runs an AsyncTask that reads the
 * other values off the UI thread and then notifies the listener on the UI thread. Temperature
 * comes either from polling or from CpuTempEvent; after the first event, polling stops for good.
 * The constructor starts a task, so the listener must be set before that task finishes.
 */
package net.obbedex.hardwaremonitor.model;

import android.content.Context;
import android.os.AsyncTask;

import net.obbedex.hardwaremonitor.R;
import net.obbedex.hardwaremonitor.events.CpuTempEvent;
import net.obbedex.hardwaremonitor.utils.HwUtils;
import net.obbedex.hardwaremonitor.utils.Utils;

public class CpuInfoData extends InfoItemData {

    private boolean mTempReceived = false;
    /**
     * Counts failed reads. At MAX_ATTEMPTS (3), that reading is no longer tried and stays 0, which
     * shows as N/A. The counts never reset on success, so three failures in total are enough.
     */
    private int mFreqAttemptsFailed = 0;
    private int mTempAttemptsFailed = 0;
    private int mUsage = 0;
    private int mFrequency = 0;
    private float mTemp;
    private String mMaxFrequency;

    public CpuInfoData() {
        updateValues();

        // Max frequency is constant, we don't have to update it every time
        Integer maxFreq = HwUtils.readMaxCpuFrequency();
        mMaxFrequency = (maxFreq == null) ? null : Utils.format0(maxFreq);
    }

    @Override
    public void updateValues() {
        new UpdateTask().execute();
    }

    @Override
    public int getDonutValue() {
        return mUsage;
    }

    @Override
    public String[] getRow1Texts() {
        // Before any event, a temperature of 0 means no successful poll and shows N/A. After an
        // event, even 0 is shown.
        return (!mTempReceived && mTemp == 0) ? NOT_AVAILABLE_TEXT : getTempTexts(mTemp);
    }

    @Override
    public String[] getRow2Texts() {
        return (mFrequency == 0) ? NOT_AVAILABLE_TEXT :
                new String[]{Utils.format0(mFrequency), "MHz"};
    }

    @Override
    public String[] getRow3Texts() {
        return (mMaxFrequency == null) ? NOT_AVAILABLE_TEXT :
                new String[]{mMaxFrequency, "MHz"};
    }

    @Override
    public StaticData getStaticData(Context ctx) {
        return new StaticData(ctx, R.string.cpu_title, R.string.cpu_donut_title,
                R.string.cpu_row1_title, R.string.cpu_row2_title, R.string.cpu_row3_title);
    }

    /**
     * Takes the same lock as the block in UpdateTask, so an event can't be overwritten by a poll
     * that was already running.
     */
    public synchronized void onEvent(CpuTempEvent event) {
        mTempReceived = true;
        mTemp = event.temp;
    }

    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // An exception from any read skips the rest of this round's reads, but onPostExecute
            // still notifies the listener.
            try {
                mUsage = HwUtils.readCpuUsagePct();

                if (mFreqAttemptsFailed < MAX_ATTEMPTS) {
                    Integer freq = HwUtils.readCurrentCpuFrequency();
                    if (freq == null) {
                        ++mFreqAttemptsFailed;
                        mFrequency = 0;
                    } else {
                        mFrequency = freq;
                    }
                }

                // if the temp was already received by an event, don't update it
                if (!mTempReceived && mTempAttemptsFailed < MAX_ATTEMPTS) {
                    Float temp = HwUtils.readCpuTemp();
                    // An event that came during the read wins; onEvent takes the same lock.
                    synchronized (CpuInfoData.this) {
                        // Checked again under the lock, because an event may have arrived during
                        // the unlocked readCpuTemp call.
                        if (!mTempReceived) {
                            if (temp == null) {
                                ++mTempAttemptsFailed;
                                mTemp = 0;
                            } else {
                                mTemp = temp;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // nothing to do here, just don't crash
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground finishes, so the views refresh after the
            // fields are written.
            mListener.onDataUpdated();
        }
    }
}
