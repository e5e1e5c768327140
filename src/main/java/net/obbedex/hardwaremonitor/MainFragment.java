/*
 * Hosts the main dashboard of four InfoItem cards (CPU, RAM, battery, external storage) plus two
 * ad slots. While resumed it feeds the CPU and battery models through EventBus: temperature sensor
 * readings are posted as CpuTempEvent and battery broadcasts as BatteryEvent, and those two models
 * are subscribed only between onResume and onPause. One Handler loop ticks every REFRESH_MILLIS to
 * refresh the cards on a staggered schedule. A second Handler polls the ad manager until both ad
 * slots are filled, growing each slot into view with an animation.
 */
package net.obbedex.hardwaremonitor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import net.obbedex.hardwaremonitor.events.BatteryEvent;
import net.obbedex.hardwaremonitor.events.CpuTempEvent;
import net.obbedex.hardwaremonitor.model.BatteryInfoData;
import net.obbedex.hardwaremonitor.model.CpuInfoData;
import net.obbedex.hardwaremonitor.model.RamInfoData;
import net.obbedex.hardwaremonitor.model.StorageInfoData;
import net.obbedex.hardwaremonitor.utils.AdsMgr;

public class MainFragment extends Fragment implements SensorEventListener {
    /**
     * Tick period of the refresh loop; with the schedule in updateItems each card is refreshed
     * once every four ticks, 1600 ms, after the first full pass.
     */
    public static final int REFRESH_MILLIS = 400;
    /**
     * Used both by InfoItem for the donut animation and here for the ad slot growth animation.
     */
    public static final int DONUT_ANIM_MILLIS = 1000;

    /**
     * Set once the slot has been bound, so the polling runnable never binds the same slot twice.
     */
    private boolean mIsAd1Set = false;
    private boolean mIsAd2Set = false;
    private Handler mRefreshHandler = new Handler();
    private Handler mAdHandler = new Handler();
    /**
     * Read by the refresh runnable on every tick; onResume sets it and onPause clears it to stop
     * the loop.
     */
    private boolean mIsRefreshActive = false;

    private SensorManager mSensorManager;
    private Sensor mTempSensor;
    private InfoItem mCpuItem;
    private InfoItem mRamItem;
    private InfoItem mBatteryItem;
    private InfoItem mExtStorageItem;
    /**
     * Position in the refresh schedule kept by updateItems; 0 means the next tick refreshes every
     * card.
     */
    private int mRefreshCnt;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, null);
        mRefreshCnt = 0;

        final Activity hostActivity = getActivity();

        mCpuItem = new InfoItem(v.findViewById(R.id.info_item1), hostActivity, new CpuInfoData());
        mRamItem = new InfoItem(v.findViewById(R.id.info_item2), hostActivity, new RamInfoData(hostActivity));
        mBatteryItem = new InfoItem(v.findViewById(R.id.info_item3), hostActivity, new BatteryInfoData());
        mExtStorageItem = new InfoItem(v.findViewById(R.id.info_item4), hostActivity, new StorageInfoData(true));

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Falls back to the ambient temperature sensor when TYPE_TEMPERATURE is absent; on devices
        // with neither sensor mTempSensor stays null.
        mTempSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        if (mTempSensor == null) {
            mTempSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        }

        // A third of the screen width, the same as the InfoItem donut box, so ad images and the
        // divider line up with the donut column.
        final int width = getLeftPartWidth(hostActivity);

        final View ad1 = v.findViewById(R.id.ad_item1);
        ad1.findViewById(R.id.ad_image_layout).getLayoutParams().width = width;

        // set divider width
        v.findViewById(R.id.ad_divider1).findViewById(R.id.divider_line).getLayoutParams().width = width;

        final View ad2 = v.findViewById(R.id.ad_item2);
        ad2.findViewById(R.id.ad_image_layout).getLayoutParams().width = width;

        // Runs at once and then every 2000 ms until both slots are filled or onDestroyView stops
        // it. Each slot is bound only once.
        mAdHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsAd1Set) {
                    if (tryLoadAd(0, ad1)) {
                        mIsAd1Set = true;
                    }
                }

                if (!mIsAd2Set) {
                    if (tryLoadAd(1, ad2)) {
                        mIsAd2Set = true;
                    }
                }

                if (!mIsAd1Set || !mIsAd2Set) {
                    mAdHandler.postDelayed(this, 2000);
                }
            }
        });

        return v;
    }

    /**
     * Returns false with no side effects when the ad manager has no ad for the index; otherwise it
     * binds the ad, shows the slot at zero height and animates the height up to ad_item_height.
     */
    private boolean tryLoadAd(int adMgrIndex, final View adLayout) {
        boolean result = false;
        if (AdsMgr.getInstance().isAdAvailable(adMgrIndex)) {
            AdsMgr.getInstance().bindView(adMgrIndex, adLayout);

            final ViewGroup.LayoutParams params = adLayout.getLayoutParams();
            // Height is zeroed before the slot is made visible, so it grows from nothing instead
            // of appearing at full size first.
            params.height = 0;
            adLayout.setVisibility(View.VISIBLE);

            ValueAnimator anim = ValueAnimator
                    .ofInt(0, getActivity().getResources().getDimensionPixelSize(R.dimen.ad_item_height));

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                }
            });

            // Only the first slot reveals ad_divider1, and only after its growth animation ends;
            // the divider is found through the root view because it lies outside adLayout.
            if (adMgrIndex == 0) {
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        adLayout.getRootView().findViewById(R.id.ad_divider1).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }

            anim.setDuration(DONUT_ANIM_MILLIS);
            anim.start();
            result = true;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The CPU and battery models receive CpuTempEvent and BatteryEvent only while registered,
        // and each register here is paired with an unregister in onPause.
        EventBus.getDefault().register(mCpuItem.getData());

        mSensorManager.registerListener(this, mTempSensor, SensorManager.SENSOR_DELAY_NORMAL);

        EventBus.getDefault().register(mBatteryItem.getData());
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registering instead of waiting for the next change.
        getActivity().registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The loop stops itself on the first tick after onPause clears the flag. It also resets
        // the counter there, so the next resume starts with a full update. A resume before that
        // tick drops it and resets the counter here, so only one loop runs.
        if (!mIsRefreshActive) {
            mIsRefreshActive = true;
            mRefreshHandler.removeCallbacksAndMessages(null);
            mRefreshCnt = 0;
            mRefreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsRefreshActive) {
                        mRefreshCnt = 0;
                    } else {
                        updateItems();
                        mRefreshHandler.postDelayed(this, REFRESH_MILLIS);
                    }
                }
            });
        }
    }

    private void updateItems() {
        // Tick 0 refreshes all four cards, ticks 1 to 3 do nothing, then ticks 4 to 7 refresh one
        // card each and 7 resets to 4. At 400 ms per tick: all at 0 ms, CPU at 1600, RAM at 2000,
        // battery at 2400, storage at 2800, CPU again at 3200.
        switch (mRefreshCnt) {
            case 0:
                updateAllItems();
                break;
            case 4:
                mCpuItem.updateValues();
                break;
            case 5:
                mRamItem.updateValues();
                break;
            case 6:
                mBatteryItem.updateValues();
                break;
            case 7:
                mExtStorageItem.updateValues();
                // Returns before the increment so the counter lands on 4 rather than 5 and the
                // one-card cycle repeats.
                mRefreshCnt = 4;
                return;
        }

        ++mRefreshCnt;
    }

    private void updateAllItems() {
        mCpuItem.updateValues();
        mRamItem.updateValues();
        mBatteryItem.updateValues();
        mExtStorageItem.updateValues();
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(mCpuItem.getData());

        mSensorManager.unregisterListener(this);

        EventBus.getDefault().unregister(mBatteryItem.getData());
        getActivity().unregisterReceiver(mBatteryReceiver);

        // Only clears the flag; the pending runnable sees it on its next tick and stops itself.
        mIsRefreshActive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending ad poll so it does not keep running against a destroyed view; ad
        // animations already started are not stopped here.
        mAdHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // An empty values array is posted as a temperature of 0.
        final float temp = event.values.length > 0 ? event.values[0] : 0f;
        EventBus.getDefault().post(new CpuTempEvent(temp));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new BatteryEvent(intent));
        }
    };

    /**
     * Uses the same one-third width formula as InfoItem.setupDonutLayout, which keeps the ad
     * column aligned with the donut column.
     */
    private int getLeftPartWidth(Activity activity) {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        return screenSize.x / 3;
    }
}
