/*
 * Stand-in for the Flurry analytics SDK, which is not served. It sends nothing anywhere: init and
 * onError only write to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + context.getPackageName() + " with key " + apiKey);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.e(TAG, errorId + ": " + message, throwable);
    }
}
