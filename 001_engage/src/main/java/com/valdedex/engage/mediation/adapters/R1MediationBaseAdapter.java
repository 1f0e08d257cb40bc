package com.valdedex.engage.mediation.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

/**
 * Base class for engage ad network adapters
 */
public abstract class R1MediationBaseAdapter {

    public static final String AD_NETWORK_NAME = "Ad Network Name";

    /**
     * initializes the adapter with the given activity
     */
    public abstract void initAdapter(Activity activity);

    /**
     * load banner ad into the container
     */
    public abstract void loadBannerAd(ViewGroup container, int bannerType, R1MediationCallback adSdk, String transactionId);

    /**
     * load interstitial ad
     */
    public abstract void loadInterstitialAd(R1MediationCallback adSdk, String transactionId);

    /**
     * load offerwall ad
     */
    public abstract void loadOfferwall(R1MediationCallback adSdk, String transactionId);

    /**
     * load video ad
     */
    public abstract void loadVideo(R1MediationCallback adSdk, String transactionId);

    /**
     * releases the adapter's resources
     */
    public abstract void cleanUp();
}
