/*
 * Shows RAM usage. The total size and its text are read once in the constructor. Each updateValues
 * runs an AsyncTask that refreshes the used amount in the background and then notifies the
 * listener. The item has two rows, so row 3 and its title are both null.
 */
package net.obbedex.hardwaremonitor.model;

import android.content.Context;
import android.os.AsyncTask;

import net.obbedex.hardwaremonitor.R;
import net.obbedex.hardwaremonitor.utils.HwUtils;
import net.obbedex.hardwaremonitor.utils.Utils;

public class RamInfoData extends InfoItemData {

    /**
     * Kept so the background task can pass it to HwUtils.getUsedRam.
     */
    private Context mCtx;
    private float mTotalRamSize;
    private float mUsedRam;
    private final String [] mTotalRamTexts;

    public RamInfoData(Context ctx) {
        mCtx = ctx;
        mTotalRamSize = HwUtils.getTotalRamSize();
        mTotalRamTexts = Utils.getByteSize((long) mTotalRamSize);
        updateValues();
    }

    @Override
    public int getDonutValue() {
        // Float math before truncation: 1.5e9 used of 3e9 total gives 50.
        return (int)(100 * mUsedRam / mTotalRamSize);
    }

    @Override
    public String[] getRow1Texts() {
        return Utils.getByteSize((long) mUsedRam);
    }

    @Override
    public String[] getRow2Texts() {
        return mTotalRamTexts;
    }

    @Override
    public String[] getRow3Texts() {
        // Matches the four-argument StaticData, which leaves row3Title null.
        return null;
    }

    @Override
    public void updateValues() {
        new UpdateTask().execute();
    }

    @Override
    public StaticData getStaticData(Context ctx) {
        return new StaticData(ctx, R.string.ram_title, R.string.ram_donut_title,
                R.string.ram_row1_title, R.string.ram_row2_title);
    }

    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // If this throws, the previous value is kept, and it starts at 0 before any
                // successful read.
                mUsedRam = HwUtils.getUsedRam(mCtx);
            } catch (Exception e) {
                // do nothing here, just don't crash and keep the last value
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            mListener.onDataUpdated();
        }
    }
}
