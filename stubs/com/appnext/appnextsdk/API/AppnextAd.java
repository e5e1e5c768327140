/*
 * Stand-in for the Appnext ads SDK, which is not served: one ad as read by AppnextAPI.
 */
package com.appnext.appnextsdk.API;

public class AppnextAd {
    private final String mTitle;
    private final String mDescription;
    private final String mImageUrl;
    final String mLink;

    AppnextAd(String title, String description, String imageUrl, String link) {
        mTitle = title;
        mDescription = description;
        mImageUrl = imageUrl;
        mLink = link;
    }

    public String getAdTitle() {
        return mTitle;
    }

    public String getAdDescription() {
        return mDescription;
    }

    public String getImageURL() {
        return mImageUrl;
    }
}
