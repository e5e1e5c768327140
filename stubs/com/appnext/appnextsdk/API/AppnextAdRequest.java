/*
 * Stand-in for the Appnext ads SDK, which is not served: how many ads one load asks for.
 */
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {
    int mCount = 1;

    public AppnextAdRequest setCount(int count) {
        mCount = count;
        return this;
    }
}
