/*
 * Shows app or external storage usage, chosen by the constructor flag. The total size and its text
 * are fixed at construction. Each updateValues runs an AsyncTask that refreshes the used size and
 * then notifies the listener. The flag also selects the title string. The item has two rows, so
 * row 3 is null.
 */
package net.obbedex.hardwaremonitor.model;

import android.content.Context;
import android.os.AsyncTask;

import net.obbedex.hardwaremonitor.R;
import net.obbedex.hardwaremonitor.utils.HwUtils;
import net.obbedex.hardwaremonitor.utils.Utils;

public class StorageInfoData extends InfoItemData {

    /**
     * Final, because it picks both the total read in the constructor and the volume queried by
     * every refresh.
     */
    private final boolean mIsExternal;
    private final long mTotalStorage;
    private final String [] mTotalStorageText;
    private long mUsedStorage;

    public StorageInfoData(boolean isExternalStorage) {
        mIsExternal = isExternalStorage;
        mTotalStorage = mIsExternal ?
                HwUtils.getTotalExtStorageSize() : HwUtils.getTotalAppStorageSize();
        mTotalStorageText = Utils.getByteSize(mTotalStorage);
        updateValues();
    }

    @Override
    public int getDonutValue() {
        // The donut never drops below 1. For example, 200 used of 64000 gives 0.3125, which
        // truncates to 0 and is raised to 1.
        return Math.max((int)(100.0f * mUsedStorage / mTotalStorage), 1);
    }

    @Override
    public String[] getRow1Texts() {
        return Utils.getByteSize(mUsedStorage);
    }

    @Override
    public String[] getRow2Texts() {
        return mTotalStorageText;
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
        return new StaticData(ctx,
                mIsExternal ? R.string.storage_title_ext : R.string.storage_title_app,
                R.string.storage_donut_title,
                R.string.storage_row1_title, R.string.storage_row2_title);
    }

    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A failed read keeps the previous used size, which is 0 until the first success.
                mUsedStorage = HwUtils.getUsedStorageSize(mIsExternal);
            } catch (Exception e) {
                // do nothing here, just don't crash and keep the last value
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the background read is done, and needs the listener to be
            // set by then.
            mListener.onDataUpdated();
        }
    }
}
