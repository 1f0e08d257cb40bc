/*
 * Adapts the Google Mobile Ads SDK to the mediation base adapter: banners and interstitials are
 * loaded through it, and offerwall and video requests are answered as not supported. initAdapter
 * should run first, because it stores the activity used to build each ad object and the bundle
 * naming the network that is passed with every notification. Each result goes back through
 * notifyAdProxy with the ad type, a status (loaded, error, closed or not supported), that bundle,
 * and the banner's parent or null. The current banner and interstitial are kept in fields so that
 * a later load or cleanUp can release them.
 */
package com.valdedex.engage.mediation.adapters.Admob;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

public class AdmobAdapter extends R1MediationBaseAdapter {
    private static final String TAG = "Mediation AdMobAdapter";
    private Activity mContext;
    private InterstitialAd mInterstitial;
    /**
     * Built once in initAdapter and passed, as the same object, with every notification this
     * adapter sends.
     */
    private Bundle adNetworkBundle;
    private AdView mBannerAdView;

    /**
     * Resets the bundle on each call, so calling it again replaces the activity and bundle seen by
     * later loads.
     */
    public void initAdapter(Activity context) {
        mContext = context;
        adNetworkBundle = new Bundle();
        adNetworkBundle.putString(AD_NETWORK_NAME, R1AdServer.ADAPTER_ADMOB);
    }

    public void loadBannerAd(final ViewGroup parent, int R1BannerSize, final R1MediationCallback callback, String adUnitID) {
        // Only one banner is held at a time. The old one is destroyed and taken out of the parent
        // even when the new unit id turns out to be empty.
        if (mBannerAdView != null) {
            mBannerAdView.destroy();
            parent.removeView(mBannerAdView);
            mBannerAdView = null;
        }
        if (TextUtils.isEmpty(adUnitID)) {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_ERROR, adNetworkBundle, parent);
            return;
        }

        // Pre-Honeycomb devices need the container sized explicitly
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            updateParams(R1BannerSize, parent);
        }


        // The view is attached to the parent before its unit id, listener and size are set. It is
        // kept in the field so that the next banner load or cleanUp can destroy it.
        mBannerAdView = new AdView(mContext);
        parent.addView(mBannerAdView);
        mBannerAdView.setAdUnitId(adUnitID);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous and the outcome reaches the callback only through this listener:
        // a load sends AD_LOADED, a failure sends AD_ERROR with the error code only logged, and a
        // close sends AD_CLOSED. Open and leave-application events send nothing.
        mBannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(TAG, "Banner Ad closed");
                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_CLOSED, adNetworkBundle, parent);
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i(TAG, "Banner Ad Failed to Load " + errorCode);
                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_ERROR, adNetworkBundle, parent);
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
                if (callback != null) {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER, R1MediationCallback.AD_LOADED, adNetworkBundle, parent);
                }
            }


        });
        // The size code is translated here, for example 3 becomes FULL_BANNER and an unknown code
        // falls back to BANNER.
        mBannerAdView.setAdSize(getAdmobBannerSize(R1BannerSize));
        mBannerAdView.loadAd(adRequest);

    }

    @Override
    public void loadInterstitialAd(final R1MediationCallback callback, String adUnitID) {
        // The new interstitial replaces any previous one before the unit id is checked, so an
        // empty id still discards the old object.
        mInterstitial = new InterstitialAd(mContext);
        if (TextUtils.isEmpty(adUnitID)) {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_ERROR, adNetworkBundle, null);
            return;
        }
        mInterstitial.setAdUnitId(adUnitID);
        AdRequest adRequest = new AdRequest.Builder().build();

        Log.i(TAG, "Interstitial Admob called to load" + adUnitID);

        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(TAG, "Interstitial Ad closed");
                if (callback != null) {
                    // The field is cleared on close only when a callback exists. Otherwise the
                    // closed ad stays referenced until the next load or cleanUp.
                    mInterstitial = null;
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_CLOSED, adNetworkBundle, null);
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i(TAG, "Interstitial Ad failed to load" + errorCode);
                if (callback != null) {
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
                // A loaded interstitial is shown right away, and AD_LOADED is sent after show() is
                // called. Loading therefore also displays the ad, and the isLoaded check keeps
                // show() from running on a cleared or unready ad.
                if (mInterstitial != null && mInterstitial.isLoaded()) {
                    mInterstitial.show();
                    if (callback != null) {
                        callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_LOADED, adNetworkBundle, null);
                    }

                }
            }

        });

        mInterstitial.loadAd(adRequest);


    }

    /**
     * Always answers AD_NOT_SUPPORTED, without any request to the network, when a callback is
     * given.
     */
    @Override
    public void loadOfferwall(R1MediationCallback callback, String adUnitID) {
        if (callback != null) {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_OFFERWALL, R1MediationCallback.AD_NOT_SUPPORTED, adNetworkBundle, null);
        }

    }

    /**
     * Always answers AD_NOT_SUPPORTED, without any request to the network, when a callback is
     * given.
     */
    @Override
    public void loadVideo(R1MediationCallback callback, String adUnitID) {
        if (callback != null) {
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_VIDEO, R1MediationCallback.AD_NOT_SUPPORTED, adNetworkBundle, null);
        }

    }

    /**
     * The banner is destroyed but not removed from its parent, because no parent reference is
     * kept. The interstitial is only dropped.
     */
    @Override
    public void cleanUp() {
        Log.i(TAG, "Clean up called");
        if (mBannerAdView != null) {
            mBannerAdView.destroy();
            mBannerAdView = null;
        }
        mInterstitial = null;

    }

    /**
     * Codes 0 and 1 give BANNER, 2 gives MEDIUM_RECTANGLE, 3 gives FULL_BANNER, 4 and 5 give
     * LEADERBOARD, and any other value, including negatives, gives BANNER.
     */
    public static AdSize getAdmobBannerSize(int R1Size) {
        if (R1Size == 1 || R1Size == 0)
            return AdSize.BANNER;
        else if (R1Size == 4 || R1Size == 5)
            return AdSize.LEADERBOARD;
        else if (R1Size == 3)
            return AdSize.FULL_BANNER;
        else if (R1Size == 2)
            return AdSize.MEDIUM_RECTANGLE;
        else
            return AdSize.BANNER;
    }

    /**
     * Sizes the parent in pixels from fixed dp dimensions times the screen density, with each
     * product truncated to int. For example, code 2 at density 1.5 gives 450 by 375 pixels. The
     * parameters are applied only when the parent is a FrameLayout, and codes outside 0 to 5 leave
     * the parent unchanged.
     */
    private void updateParams(int R1BannerSize, final ViewGroup parent) {


        LinearLayout.LayoutParams params = null;
        if (R1BannerSize == 1 || R1BannerSize == 0) {
            params = new LinearLayout.LayoutParams(
                    (int) (320 * mContext.getResources().getDisplayMetrics().density),
                    (int) (50 * mContext.getResources().getDisplayMetrics().density));
            if (parent instanceof FrameLayout) {
                parent.setLayoutParams(params);
            }
        } else if (R1BannerSize == 4 || R1BannerSize == 5) {
            // Codes 4 and 5 use 1024 by 90 dp here, while getAdmobBannerSize maps them to
            // LEADERBOARD.
            params = new LinearLayout.LayoutParams(
                    (int) (1024 * mContext.getResources().getDisplayMetrics().density),
                    (int) (90 * mContext.getResources().getDisplayMetrics().density));
            if (parent instanceof FrameLayout) {
                parent.setLayoutParams(params);
            }
        } else if (R1BannerSize == 3) {
            params = new LinearLayout.LayoutParams(
                    (int) (480 * mContext.getResources().getDisplayMetrics().density),
                    (int) (50 * mContext.getResources().getDisplayMetrics().density));
            if (parent instanceof FrameLayout) {
                parent.setLayoutParams(params);
            }
        } else if (R1BannerSize == 2) {
            params = new LinearLayout.LayoutParams(
                    (int) (300 * mContext.getResources().getDisplayMetrics().density),
                    (int) (250 * mContext.getResources().getDisplayMetrics().density));
            if (parent instanceof FrameLayout) {
                parent.setLayoutParams(params);
            }
        }


    }
}
