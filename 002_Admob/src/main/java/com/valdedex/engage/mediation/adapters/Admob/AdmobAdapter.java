/*
 * Connects a mediation layer to the Google Mobile Ads SDK for banners and interstitials. It
 * reports each outcome through R1MediationCallback.notifyAdProxy as an ad type, an event code and
 * a bundle naming the network. initAdapter must run first, because it stores the activity used to
 * build every AdView and InterstitialAd and creates that bundle. A banner load replaces any
 * earlier AdView inside the given parent, and an interstitial is shown from its own load listener.
 * Offerwall and video requests are answered at once as not supported, and cleanUp destroys the
 * banner and drops the interstitial reference.
 */
package com.valdedex.engage.mediation.adapters.Admob;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

public class AdmobAdapter extends R1MediationBaseAdapter{

    /**
     * Current banner, replaced on each loadBannerAd and destroyed by cleanUp.
     */
    private AdView mBannerAdView;
    /**
     * Latest interstitial request; a null value here stops a later onAdLoaded from showing the ad.
     */
    private InterstitialAd mInterstitial;
    private Activity mContext;
    /**
     * Created once in initAdapter and passed unchanged with every notification, so callers can
     * tell which network reported.
     */
    private Bundle adNetworkBundle;
    private static final String TAG = "Mediation AdMobAdapter";

    public void initAdapter(Activity context) {
        mContext = context;
        adNetworkBundle = new Bundle();
        adNetworkBundle.putString(AD_NETWORK_NAME, R1AdServer.ADAPTER_ADMOB);
    }

    public void loadBannerAd(final ViewGroup parent, int size, final R1MediationCallback callback, String id) {
        // Destroy the previous banner first so only one AdView per adapter keeps requesting ads, and
        // take it out of the parent.
        if(mBannerAdView != null)
        {
            mBannerAdView.destroy();
            parent.removeView(mBannerAdView);
            mBannerAdView = null;
        }
        // Only below API 11 is the parent resized to the banner's pixel size; newer versions leave
        // the parent's layout alone.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            updateParams(size, parent);
        }
        // Needs mContext from initAdapter. The view joins the parent before loading, and the
        // listener is attached before loadAd so no event is missed.
        mBannerAdView = new AdView(mContext);
        parent.addView(mBannerAdView);
        mBannerAdView.setAdUnitId(id);
        AdRequest adRequest = new AdRequest.Builder().build();

        mBannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(TAG, "Banner Ad closed");
                if(callback != null ) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_CLOSED, adNetworkBundle, parent);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i(TAG, "Banner Ad Failed to Load " + errorCode);
                if(callback != null)
                {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER,R1MediationCallback.AD_ERROR, adNetworkBundle, parent);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(TAG, "Banner Ad Loaded ");
                if(callback != null)
                {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_LOADED, adNetworkBundle, parent);
                }
            }
        });
        // The ad size must be set before loadAd is called, so this order matters.
        mBannerAdView.setAdSize(getAdmobBannerSize(size));
        mBannerAdView.loadAd(adRequest);
    }

    public void loadInterstitialAd(final R1MediationCallback callback, String id) {
        // The listener captures this local instance, so it shows the ad it loaded even if
        // mInterstitial is later replaced.
        final InterstitialAd interstitial = new InterstitialAd(mContext);
        mInterstitial = interstitial;
        mInterstitial.setAdUnitId(id);
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(TAG, "Interstitial Ad closed");
                if(callback != null)
                {
                    // When a callback is present, the reference is dropped before AD_CLOSED is
                    // sent.
                    mInterstitial = null;
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_CLOSED, adNetworkBundle, null);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i(TAG, "Interstitial Ad failed to load" + errorCode);
                if(callback != null)
                {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_ERROR, adNetworkBundle, null);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(TAG, "Interstitial Ad Loaded");
                // interstitial is shown as soon as it has loaded
                if(mInterstitial != null && interstitial.isLoaded())
                {
                    // AD_LOADED is sent only after show(). A load that finishes after
                    // mInterstitial was cleared is neither shown nor reported.
                    interstitial.show();
                    if(callback != null)
                    {
                        callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_LOADED, adNetworkBundle, null);
                    }
                }

            }
        });
        mInterstitial.loadAd(adRequest);
    }

    /**
     * AdMob offerwalls are not handled here, so the request is answered at once with
     * AD_NOT_SUPPORTED.
     */
    public void loadOfferwall(R1MediationCallback callback, String id) {
        if(callback != null )
        {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_OFFERWALL,R1MediationCallback.AD_NOT_SUPPORTED, adNetworkBundle, null);
        }
    }

    /**
     * Video requests get the same immediate AD_NOT_SUPPORTED answer as offerwalls.
     */
    public void loadVideo(R1MediationCallback callback, String id) {

        if(callback != null )
        {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_VIDEO,R1MediationCallback.AD_NOT_SUPPORTED, adNetworkBundle, null);
        }
    }

    /**
     * Destroys the banner but leaves its view in the parent, unlike loadBannerAd, which also
     * removes it. The interstitial reference is cleared, so a pending load will not be shown.
     */
    public void cleanUp() {
        Log.i(TAG, "Clean up called");
        if(mBannerAdView != null)
        {
            mBannerAdView.destroy();
            mBannerAdView = null;
        }
        mInterstitial = null;
    }

    /**
     * Maps the numeric size code to an AdSize: 0 and 1 give BANNER, 2 gives MEDIUM_RECTANGLE, 3
     * gives FULL_BANNER, and 4 and 5 give LEADERBOARD. Any other code falls back to BANNER.
     */
    public static AdSize getAdmobBannerSize(int bannerSize) {
        if (bannerSize == 1 || bannerSize == 0)
            return AdSize.BANNER;
        else if (bannerSize == 4 || bannerSize == 5)
            return AdSize.LEADERBOARD;
        else if (bannerSize == 3)
            return AdSize.FULL_BANNER;
        else if (bannerSize == 2)
            return AdSize.MEDIUM_RECTANGLE;
        return AdSize.BANNER;
    }

    /**
     * Uses the same size codes as getAdmobBannerSize, with each size in dp multiplied by the
     * screen density and truncated to whole pixels. For example, code 0 at density 1.5 gives 480
     * by 75 pixels, and code 2 at density 2.0 gives 600 by 500.
     */
    private void updateParams(int size, ViewGroup parent) {

        LinearLayout.LayoutParams lp = null;
        if (size == 1 || size == 0)
            lp = new LinearLayout.LayoutParams((int) (320 * mContext.getResources().getDisplayMetrics().density), (int) (50 * mContext.getResources().getDisplayMetrics().density));
        else if (size == 4 || size == 5)
            lp = new LinearLayout.LayoutParams((int) (728 * mContext.getResources().getDisplayMetrics().density), (int) (90 * mContext.getResources().getDisplayMetrics().density));
        else if (size == 3)
            lp = new LinearLayout.LayoutParams((int) (468 * mContext.getResources().getDisplayMetrics().density), (int) (60 * mContext.getResources().getDisplayMetrics().density));
        else if (size == 2)
            lp = new LinearLayout.LayoutParams((int) (300 * mContext.getResources().getDisplayMetrics().density), (int) (250 * mContext.getResources().getDisplayMetrics().density));
         // Codes outside 0 to 5 leave lp null, so nothing changes. A parent that is not a
         // FrameLayout also keeps its current layout params.
         if(parent instanceof FrameLayout && lp != null){
            parent.setLayoutParams(lp);
        }
    }

}
