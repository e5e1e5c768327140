/*
 * Keeps one process-wide manager that asks the Appnext SDK for two ads, stores the batch when the
 * SDK reports success, and prefetches each ad image through the shared ImageLoader, which must
 * already be initialised (Utils.onAppCreated does this). init must run before getInstance, and
 * every init call also requests a fresh batch. Callers check isAdAvailable(idx) before
 * bindView(idx, view), which fills an ad layout and makes a click report the ad to the SDK and
 * show a prepared toast.
 */
package net.obbedex.hardwaremonitor.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.obbedex.hardwaremonitor.R;

public class AdsMgr implements AppnextAPI.AppnextAdListener {
    private static AdsMgr sInstance;

    private Toast mOpeningToast;

    /**
     * The manager is created only on the first call, but ads are requested on every call, so later
     * calls refresh the list instead of creating a second manager.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new AdsMgr(context);
        }
        sInstance.loadAds();
    }

    public static AdsMgr getInstance() {
        // There is no lazy creation here because building the manager needs a Context, so calling
        // this before init throws.
        if (sInstance == null) throw new RuntimeException();

        return sInstance;
    }

    /**
     * Registering this instance as listener routes onAdsLoaded and onError back here; the toast is
     * built once and reused by each openAd call.
     */
    private AdsMgr(Context context) {
        mAppNextApi = new AppnextAPI(context, "YOUR_APPNEXT_PLACEMENT_ID");
        mAppNextApi.setAdListener(this);
        mImageOpts = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.abc_btn_radio_to_on_mtrl_000)
                .build();

        mOpeningToast = Toast.makeText(context, "Thank you for your interest!\nLoading...", Toast.LENGTH_LONG);
    }

    // <editor-fold desc="Private">

    protected AppnextAPI mAppNextApi;
    /**
     * Holds only the most recent successful batch and stays empty until the first onAdsLoaded
     * callback arrives.
     */
    protected List<AppnextAd> mAds = new ArrayList<AppnextAd>();
    protected DisplayImageOptions mImageOpts;

    /**
     * With two ads loaded, idx 0 and 1 give true and idx 2 gives false.
     */
    public boolean isAdAvailable(int idx) {
        return mAds.size() > idx;
    }

    /**
     * Loading with no target view and no listener only fills the memory and disk caches, so the
     * later displayImage in AdLayoutView can be served from them.
     */
    private void loadImages(List<AppnextAd> ads) {
        ImageLoader il = ImageLoader.getInstance();
        for (AppnextAd ad : ads) {
            DisplayImageOptions opts = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            il.loadImage(ad.getImageURL(), opts, null);
        }
    }
    // </editor-fold>

    // <editor-fold desc="AppNextAdListener">

    public void loadAds() {
        // The request is asynchronous; results arrive later in onAdsLoaded or onError.
        mAppNextApi.loadAds(new AppnextAdRequest().setCount(2));
    }

    @Override
    public void onAdsLoaded(ArrayList<AppnextAd> ads) {
        // Clearing before adding replaces the previous batch instead of appending to it.
        mAds.clear();
        mAds.addAll(ads);
        loadImages(ads);
    }

    /**
     * Errors are ignored, so any previously loaded ads stay available.
     */
    @Override
    public void onError(String s) {
    }
    // </editor-fold>

    public void bindView(int idx, View adView) {
        // mAds.get throws for an index outside the list, hence the isAdAvailable check first; the
        // new object stays reachable only as the click listener it installs on adView.
        new AdLayoutView(adView, mAds.get(idx));
    }

    protected class AdLayoutView implements View.OnClickListener {
        private final String CLICK_TO_DOWNLOAD = "\n\nClick to download!";
        private TextView mTvTitle;
        private TextView mTvText;
        private ImageView mIvAdImage;
        private AppnextAd mAppNextAd;

        public AdLayoutView(View view, AppnextAd ad) {
            findViews(view);
            mTvTitle.setText(ad.getAdTitle());
            mTvText.setText(ad.getAdDescription() + CLICK_TO_DOWNLOAD);
            view.setOnClickListener(this);
            mAppNextAd = ad;

            ImageLoader.getInstance().displayImage(ad.getImageURL(), mIvAdImage, mImageOpts);
        }

        private void findViews(View v) {
            mTvTitle = (TextView) v.findViewById(R.id.ad_title);
            mTvText = (TextView) v.findViewById(R.id.ad_text);
            mIvAdImage = (ImageView) v.findViewById(R.id.ad_image);
        }

        @Override
        public void onClick(View v) {
            // Delegates to the outer manager so the SDK click report and the toast stay in one
            // place.
            AdsMgr.this.openAd(mAppNextAd);
        }
    }

    public void openAd(AppnextAd ad) {
        mAppNextApi.adClicked(ad);
        mOpeningToast.show();
    }

}
