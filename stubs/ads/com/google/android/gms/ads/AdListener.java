/*
 * Stand-in for the ad service's listener (com.google.android.gms.ads), which no registry here
 * serves. Only the members that LiveWallpaperSettings calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
