/*
 * Plugs MoPub banner and interstitial ads into the mediation base adapter and reports each outcome
 * to an R1MediationCallback as an event string, together with a bundle that names the network.
 * initAdapter has to run first, because it stores the Activity used to build interstitials and
 * creates the bundle sent with each notification. Every load first checks by reflection that the
 * MoPub SDK is present, and if it is not, it reports "adError". At most one banner and one
 * interstitial are held in fields, each new load replaces the old one, and cleanUp destroys both.
 * Offerwall and video requests only answer "adNotSupported".
 */
package com.valdedex.engage.mediation.adapters.Mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.R1EngageAdListener;
import com.valdedex.engage.publisher.R1EngageBanner;
import com.valdedex.engage.publisher.R1EngageInterstitial;
import com.valdedex.engage.publisher.R1EngageOfferwall;

public class MopubAdapter extends R1MediationBaseAdapter {

    private static final String TAG = "Mediation Mopub Adapter";
    /**
     * Replaced on each interstitial load and set to null on dismissal or in cleanUp; the listener
     * callbacks read this field rather than their own argument.
     */
    private MoPubInterstitial mInterstitial;
    private MoPubView moPubBannerView;
    private Context mContext;
    /**
     * Stays null until initAdapter runs, so any notification sent before that carries a null
     * bundle.
     */
    private Bundle adNetworkBundle;

    /**
     * Each call overwrites both the context and the bundle; any interstitial built afterwards uses
     * the Activity stored here.
     */
    public void initAdapter(Activity context) {

        mContext = context;
        adNetworkBundle= new Bundle();
        adNetworkBundle.putString("Ad Network Name","mopub");

    }

    /**
     * Returns false when the MoPubView class cannot be loaded, which lets both load methods report
     * adError instead of constructing MoPub objects.
     */
    private boolean checkMopubSdkIntegrated() {
        try {
            Class.forName("com.mopub.mobileads.MoPubView");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * When the SDK is missing, the error goes to the R1AdProxy singleton rather than to the given
     * callback.
     */
    @Override
    public void loadBannerAd(final ViewGroup parent, int type, final R1MediationCallback callback, String adUnitId, final R1EngageBanner.R1EngageBannerListener listener, final Activity currentActivity) {


        if(checkMopubSdkIntegrated()) {

            // Only one banner is kept; the previous one is destroyed and taken out of the parent
            // before a new one is built.
            if (moPubBannerView != null) {
                moPubBannerView.destroy();
                parent.removeView(moPubBannerView);
                moPubBannerView = null;
            }

            // This runs after the old banner has been removed, so an empty or null unit id leaves
            // the parent with no banner at all.
            if (TextUtils.isEmpty(adUnitId)) {


                callback.notifyBannerProxy("adError", adNetworkBundle, parent, listener, currentActivity);
                return;
            }

            // The view is added to the parent before loading, and onBannerFailed does not take it
            // out again, so a failed banner stays in the layout until the next load or cleanUp.
            moPubBannerView = new MoPubView(currentActivity);
            parent.addView(moPubBannerView);

            moPubBannerView.setAdUnitId(adUnitId);

            // Only load success and failure are forwarded to the callback; clicks, expansion and
            // collapse are ignored.
            moPubBannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {

                    Log.i(TAG, "Banner loaded");
                    if (callback != null) {
                        callback.notifyBannerProxy("adLoaded", adNetworkBundle, parent, listener, currentActivity);
                    }
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    Log.i(TAG, "Banner failed to load " + errorCode);
                    if (callback != null) {
                        callback.notifyBannerProxy("adError", adNetworkBundle, parent, listener, currentActivity);
                    }
                }

                @Override
                public void onBannerClicked(MoPubView banner) {

                }

                @Override
                public void onBannerExpanded(MoPubView banner) {

                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {

                }
            });
            moPubBannerView.loadAd();
        }else{
            Log.e(TAG,"Please integrate Mopub SDK to see Mopub ads");
            R1AdProxy.getInstance().notifyBannerProxy("adError", adNetworkBundle, parent, listener, currentActivity);
        }

    }

    /**
     * A successful load is shown at once, with no separate show step. The code 1 passed to
     * notifyAdProxy throughout this method marks interstitial events, and 2 and 3 below mark
     * offerwall and video.
     */
    @Override
    public void loadInterstitialAd(final R1MediationCallback callback, String adUnitId, final R1EngageInterstitial.R1EngageInterstitialListener listener) {

        if(checkMopubSdkIntegrated()) {

            if (TextUtils.isEmpty(adUnitId)) {
                callback.notifyAdProxy(1, "adError", adNetworkBundle, listener);
                return;
            }

            // Needs initAdapter to have stored an Activity; any other Context makes this cast
            // throw. An interstitial it replaces is destroyed.
            if (mInterstitial != null) {
                mInterstitial.destroy();
            }
            mInterstitial = new MoPubInterstitial((Activity) mContext, adUnitId);
            mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    // The field is checked again because a later load or cleanUp may have replaced
                    // or cleared it. The order is: the listener hears loaded, then the ad shows,
                    // then the callback receives adLoaded.
                    if (mInterstitial != null && mInterstitial.isReady()) {

                        if (listener != null) {
                            listener.onR1EngageInterstitialLoaded();
                        }
                        mInterstitial.show();

                        if (callback != null) {
                            callback.notifyAdProxy(1, "adLoaded", adNetworkBundle, listener);
                        }
                    }
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    callback.notifyAdProxy(1, "adError", adNetworkBundle, listener);
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {

                    // Destroy and reset happen only when a callback was supplied; the close
                    // listener fires either way.
                    if (callback != null) {
                        interstitial.destroy();
                        mInterstitial = null;
                    }
                    if (listener != null) {
                        listener.onR1EngageInterstitialClosed();
                    }
                }
            });

            mInterstitial.load();
        }else{
            Log.e(TAG,"Please integrate Mopub SDK to see Mopub ads");
            callback.notifyAdProxy(1, "adError", adNetworkBundle, listener);
        }
    }

    @Override
    public void loadOfferwall(R1MediationCallback callback, String adUnitId, R1EngageOfferwall.R1EngageOfferwallListener listener) {
       // Nothing is loaded; a null callback means the request produces no answer at all.
       if(callback !=null){
           callback.notifyAdProxy(2, "adNotSupported", adNetworkBundle, listener);
       }
    }

    @Override
    public void loadVideo(R1MediationCallback callback, String adUnitId, boolean preloadOnly, R1EngageAdListener listener) {
       if(callback !=null){
           callback.notifyAdProxy(3, "adNotSupported", adNetworkBundle, listener);
       }
    }

    /**
     * The banner is destroyed here but, unlike in loadBannerAd, it is not removed from its parent
     * view.
     */
    @Override
    public void cleanUp() {
        Log.i(TAG, "Clean up");
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        if (moPubBannerView != null) {
            moPubBannerView.destroy();
            moPubBannerView = null;
        }
    }
}
