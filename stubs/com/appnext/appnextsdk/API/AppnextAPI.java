/*
 * Stand-in for the Appnext ads SDK, an ad service that is not served. Instead of a server it reads
 * the ads from the file that the system property "appnext.ads" names, one ad a line:
 * title|description|image URL|link. The listener hears on the main thread.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Ignores placementId and takes ads from the file: lines without exactly four pipe-separated
 * fields are skipped, at most request.mCount are kept, and the result is posted to the main
 * thread, where a null listener drops it.
 */
public class AppnextAPI {
    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AppnextAdListener mListener;

    public AppnextAPI(Context context, String placementId) {
        mContext = context.getApplicationContext();
    }

    public void setAdListener(AppnextAdListener listener) {
        mListener = listener;
    }

    public void loadAds(AppnextAdRequest request) {
        final String file = System.getProperty("appnext.ads");
        final ArrayList<AppnextAd> ads = new ArrayList<AppnextAd>();
        String error = null;
        if (file == null) {
            error = "No ads: the system property appnext.ads is not set";
        } else {
            try {
                for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\\|", -1);
                    if (parts.length == 4 && ads.size() < request.mCount) {
                        ads.add(new AppnextAd(parts[0], parts[1], parts[2], parts[3]));
                    }
                }
            } catch (IOException e) {
                error = "No ads: " + e;
            }
        }
        final String result = error;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (result == null) {
                    mListener.onAdsLoaded(ads);
                } else {
                    mListener.onError(result);
                }
            }
        });
    }

    public void adClicked(AppnextAd ad) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.mLink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
