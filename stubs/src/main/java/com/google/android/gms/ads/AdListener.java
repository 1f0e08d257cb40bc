package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad SDK (an ad network): the events an ad view or interstitial reports.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
