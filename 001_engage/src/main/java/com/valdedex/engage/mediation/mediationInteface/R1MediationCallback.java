package com.valdedex.engage.mediation.mediationInteface;

import android.os.Bundle;
import android.view.ViewGroup;

public interface R1MediationCallback {

    String AD_LOADED = "adLoded";
    String AD_NOT_SUPPORTED = "adNotSupoorted";
    String AD_ERROR = "adError";
    String AD_CLOSED = "adClosed";
    String AD_NO_OFFERS = "adNoOffers";
    String AD_REWARDED = "adRewarded";

    public static final int AD_TYPE_BANNER = 0x0000;
    public static final int AD_TYPE_INTERSTITIAL = 0x0001;
    public static final int AD_TYPE_OFFERWALL = 0x0002;
    public static final int AD_TYPE_VIDEO = 0x0003;

    public static final String AD_STR_BANNER = "banner";
    public static final String AD_STR_INTERSTITIAL = "interstitial";
    public static final String AD_STR_OFFERWALL = "offerwall";
    public static final String AD_STR_VIDEO = "video";


    /**
     * should be called by ad network - in order to communicate the ad type and the callback type that is being propagated
     */
    public void notifyAdProxy(int adType, String callbackMessageType, Bundle param, ViewGroup webView);
}
