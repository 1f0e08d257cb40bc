/*
 * Adapts the MoPub SDK's banner and interstitial ads to the mediation base adapter, reporting
 * load, error and close events with a bundle that names the MoPub network. initAdapter must run
 * first, because it stores the context and builds the bundle that every later notification passes.
 * The adapter holds at most one banner view and one interstitial at a time, and each new load
 * destroys the previous one. cleanUp destroys both. Offerwall and video requests are answered at
 * once with AD_NOT_SUPPORTED.
 */
package com.valdedex.engage.mediation.adapters.Mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

public class MopubAdapter extends R1MediationBaseAdapter
{
    private static final String TAG = "Mediation Mopub Adapter";

    /**
     * Typed as Context but always set from an Activity in initAdapter, which lets
     * loadInterstitialAd cast it back to Activity.
     */
    private Context mContext;
    /**
     * Set by each interstitial load and cleared on dismissal or cleanUp, so it points at the
     * single live interstitial or is null.
     */
    private MoPubInterstitial mInterstitial;
    /**
     * A single bundle keyed by AD_NETWORK_NAME, built once and shared by every notification this
     * adapter sends.
     */
    private Bundle adNetworkBundle;

    /**
     * The banner view currently attached to a parent, or null before the first banner load and
     * after cleanUp.
     */
    private MoPubView moPubBannerView;

    @Override
    public void initAdapter(Activity context)
    {
        mContext = context;
        adNetworkBundle = new Bundle();
        adNetworkBundle.putString(AD_NETWORK_NAME, R1AdServer.ADAPTER_MOPUB);
    }

    @Override
    public void loadBannerAd(final ViewGroup parent, int type, final R1MediationCallback callback, String adUnitId)
    {
        // destroy ad if already loaded
        if(moPubBannerView != null)
        {
            // Only one banner is kept, so loading again destroys the previous view and takes it
            // out of the parent.
            moPubBannerView.destroy();
            parent.removeView(moPubBannerView);
            moPubBannerView = null;
        }
        // The view is added to the parent before the ad unit is set and loading starts, so the
        // parent later passed to notifyAdProxy already holds it.
        moPubBannerView = new MoPubView(mContext);
        parent.addView(moPubBannerView);
        moPubBannerView.setAdUnitId(adUnitId);
        moPubBannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                Log.i(TAG,"Banner loaded");
                if(callback!=null)
                {
                    // Passes the parent rather than the view, so the proxy receives the container
                    // that holds the banner.
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER,R1MediationCallback.AD_LOADED,adNetworkBundle,parent);
                }
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.i(TAG,"Banner failed to load "+errorCode);
                if(callback!=null)
                {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_BANNER,R1MediationCallback.AD_ERROR,adNetworkBundle,parent);
                }
            }

            // Click, expand and collapse events are received but not forwarded to the callback.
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
    }

    @Override
    public void loadInterstitialAd(final R1MediationCallback callback, String adUnitId)
    {
        // create interstitial instance; one it replaces is destroyed.
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
        // The cast to Activity holds only because initAdapter stores its Activity parameter in
        // mContext.
        mInterstitial = new MoPubInterstitial((Activity)mContext, adUnitId);
        mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // check ad is loaded
                if (mInterstitial.isReady())
                {
                    Log.i(TAG,"Interstitial Loaded");
                    // The interstitial is shown as soon as it loads, before the callback hears
                    // AD_LOADED.
                    mInterstitial.show();
                    if(callback!=null)
                    {
                        callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL,R1MediationCallback.AD_LOADED,adNetworkBundle,null);
                    }
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Log.i(TAG,"Interstitial failed to load "+errorCode);
                // Failure is reported through the R1AdProxy singleton instead of the passed
                // callback, so it is sent even when callback is null.
                R1AdProxy.getInstance().notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL, R1MediationCallback.AD_ERROR, adNetworkBundle, null);

            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                // Destroying and clearing happen only when a callback was given. With a null
                // callback the dismissed interstitial stays in mInterstitial until the next load
                // or cleanUp destroys it.
                if(callback!=null)
                {
                    // destroy the interstitial and set its instance as null.
                    interstitial.destroy();
                    mInterstitial=null;
                }
                Log.i(TAG,"Interstitial closed ");
                if(callback!=null)
                {
                    callback.notifyAdProxy(R1MediationCallback.AD_TYPE_INTERSTITIAL,R1MediationCallback.AD_CLOSED,adNetworkBundle,null);
                }
            }
        });
        // Results arrive only through the listener set above, which shows the ad and sends the
        // notifications.
        mInterstitial.load();
    }

    @Override
    public void loadOfferwall(R1MediationCallback callback, String adUnitId)
    {
        if(callback!=null)
        {
            // Offerwalls are not supported, so only an offerwall AD_NOT_SUPPORTED is sent.
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_OFFERWALL,R1MediationCallback.AD_NOT_SUPPORTED,adNetworkBundle,null);
        }
    }

    @Override
    public void loadVideo(R1MediationCallback callback, String adUnitId)
    {
        if(callback!=null)
        {
            // With a null callback, the unsupported video request produces no notification at all.
            callback.notifyAdProxy(R1MediationCallback.AD_TYPE_VIDEO,R1MediationCallback.AD_NOT_SUPPORTED,adNetworkBundle,null);
        }
    }

    @Override
    public void cleanUp()
    {
        Log.i(TAG,"Clean up");
        // The null checks let cleanUp run before any load or more than once. The banner is
        // destroyed here but not removed from its parent.
        if(mInterstitial!=null)
        {
            mInterstitial.destroy();
            mInterstitial=null;
        }
        if(moPubBannerView!=null)
        {
            moPubBannerView.destroy();
            moPubBannerView=null;
        }

    }
}
