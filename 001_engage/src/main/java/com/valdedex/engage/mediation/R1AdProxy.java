/*
 * Runs a waterfall for each ad type over ad network adapters. For banners, interstitials,
 * offerwalls and videos it keeps an ordered list of network names and a cursor into that list, and
 * it loads through the adapter stored under the current name. A load with EVENT_RESET starts a new
 * mediation session at the head of the list. Each failure an adapter reports through notifyAdProxy
 * moves that type's cursor one step on, until the list runs out and R1AdServer is told there are
 * no offers. Callbacks from third-party networks, except closes, are also posted to the server in
 * the background. initAdProxy and setAdaptersMap must run before any load, because the context and
 * the adapter map are both dereferenced there.
 */
package com.valdedex.engage.mediation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1ProfileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

//This is a mediation layer which delegates the methods with publish calls to right adapter
public class R1AdProxy implements R1MediationCallback {

    private static String TAG = "Mediation AdProxy";
    /**
     * Only an exact match of EVENT_RESET restarts a waterfall; any other non-null event string,
     * EVENT_MEDIATE included, advances it.
     */
    public static String EVENT_MEDIATE = "mediate";
    public static String EVENT_RESET = "reset";
    private Context mContext;
    /**
     * One id is shared by all four ad types, so a reset of any type replaces the id that later
     * server reports of the other types carry. It is null until the first reset.
     */
    private String sessionId;
    /**
     * This is the same map object passed in by setAdaptersMap, so adapters the server adds later
     * are seen here. Its keys must match the names in the order lists.
     */
    private HashMap<String, R1MediationBaseAdapter> adAdapterMap;

    /**
     * The getters return the live list fields, so whatever a caller adds or removes changes the
     * waterfall the load methods walk. getOfferwallOrderList and getOfferwallAdOrder hand out the
     * same list.
     */
    public ArrayList<String> getOfferwallOrderList() {
        return offerwallAdOrder;
    }

    public ArrayList<String> getVideoOrderList() {
        return videoAdOrder;
    }

    public ArrayList<String> getBannerOrderList() {
        return bannerAdOrder;
    }

    public ArrayList<String> getInterstitialOrderList() {
        return interstitialAdOrder;
    }

    public ArrayList<String> getOfferwallAdOrder() {
        return offerwallAdOrder;
    }

    // Ad Order List
    private ArrayList<String> offerwallAdOrder;
    private ArrayList<String> interstitialAdOrder;
    private ArrayList<String> bannerAdOrder;
    private ArrayList<String> videoAdOrder;

    public ArrayList<String> getInterstitialAdOrder() {
        return interstitialAdOrder;
    }

    public ArrayList<String> getVideoAdOrder() {
        return videoAdOrder;
    }

    public ArrayList<String> getBannerAdOrder() {
        return bannerAdOrder;
    }

    // Current Ad Order
    private int bannerMediationIndex = 0;
    /**
     * Each cursor points at the order-list entry now loading. A reset sets it to 0, and each
     * mediate step adds 1 before the bound check, so the cursor can end one past the last entry.
     */
    private int interstitialMediationIndex = 0;
    private int offerwallMediationIndex = 0;
    private int videoMediationIndex = 0;

    // Current AdNetwork Id's
    private Bundle bannerAdUnitIds;
    /**
     * These are the ad unit ids from the last load of each type, keyed by network name. A mediate
     * step passes them back in to look up the next network's id.
     */
    private Bundle interstitialAdUnitIds;
    private Bundle videoAdUnitIds;
    private Bundle offerwallAdUnitIds;



    /**
     * This is kept so that mediateAdNetwork(ViewGroup) can reuse the size of the last loadBanner.
     */
    private int mBannerSize;

    /**
     * Each list must hold at least one name before its first reset load, because the reset path
     * reads get(0) without a check.
     */
    private R1AdProxy() {
        offerwallAdOrder = new ArrayList();
        interstitialAdOrder = new ArrayList();
        bannerAdOrder = new ArrayList();
        videoAdOrder = new ArrayList();
    }

    private static R1AdProxy sInstance = null;

    /**
     * The proxy is created lazily on the first call, and every caller shares its lists, cursors
     * and session id.
     */
    public static R1AdProxy getInstance() {
        if (sInstance == null) {
            sInstance = new R1AdProxy();
        }
        return sInstance;
    }

    protected void initAdProxy(Context context) {
        mContext = context;
    }

    protected void setAdaptersMap(HashMap<String, R1MediationBaseAdapter> adaptersMap) {
        adAdapterMap = adaptersMap;
    }



    /**
     * Runs on R1AdServer's executor and posts the profile, the network name, the impression flag
     * and the session id to the impression endpoint for the ad type. The session id is read when
     * the task runs, not when it is queued, so a reset in between sends the newer id. The reply is
     * ignored, and request or JSON errors are only logged.
     */
    private void notifyServerForMediation(final boolean isImpression, final String adNetworkType, final int productType) {
        R1AdServer.getInstance(mContext).getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    String url = R1Defines.R1_ENGAGE_SERVER + R1Defines.NOTIFY_IMPRESSION + "/" + getAdNetworkString(productType);
                    JSONObject postObject = R1ProfileInfo.getInstance().createProfile();
                    postObject.put("ad_network_id", adNetworkType);
                    postObject.put("impression", isImpression);
                    postObject.put("mediation_session", getSessionId());
                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, postObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("Error", "error" + error.getLocalizedMessage());
                        }
                    });

                    R1AdServer.getInstance(mContext).getQueue().add(req);
                } catch (JSONException e) {
                    Log.i("", e.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * For example, with bannerAdOrder [admob, mopub, engage], a reset loads admob at index 0. If
     * admob reports no offers, notifyAdProxy calls back here with EVENT_MEDIATE, the index becomes
     * 1 and mopub loads. After engage at index 2 fails, the index becomes 3, which is past size -
     * 1 = 2, so notifyNoOffers is sent.
     */
    void loadBanner(ViewGroup bannerFrame, int bannerSize, String event, Bundle adUnitIds) {
        mBannerSize = bannerSize;
        bannerAdUnitIds = adUnitIds;
        if (event.equals(EVENT_RESET)) {
            generateSessionId();
            bannerMediationIndex = 0;
            Log.i(TAG, "Banner load Method called with Reset " + bannerAdOrder.get(bannerMediationIndex));
            // On reset, the first name in the list must have an adapter in the map and an entry in
            // adUnitIds' key set, since nothing is checked here.
            adAdapterMap.get(bannerAdOrder.get(bannerMediationIndex)).loadBannerAd(bannerFrame, bannerSize, this, adUnitIds.getString(bannerAdOrder.get(bannerMediationIndex)));
        } else {
            bannerMediationIndex++;
            // The bound is tested before get, so an index past the end never reads the list. A
            // name with no adapter in the map also ends the waterfall rather than skipping to the
            // next name.
            if (bannerMediationIndex <= bannerAdOrder.size() - 1 && adAdapterMap.get(bannerAdOrder.get(bannerMediationIndex)) != null) {
                Log.i(TAG, "Banner load Method called with Mediate " + bannerAdOrder.get(bannerMediationIndex));
                adAdapterMap.get(bannerAdOrder.get(bannerMediationIndex)).loadBannerAd(bannerFrame, bannerSize, this, adUnitIds.getString(bannerAdOrder.get(bannerMediationIndex)));
            } else {
                Log.i(TAG, "Banner No offer");
                R1AdServer.getInstance(mContext).notifyNoOffers();
            }
        }
    }

    /**
     * This is the same reset/mediate waterfall as loadBanner, run over interstitialAdOrder.
     */
    void loadInterstitial(String event, Bundle adUnitIds) {
        interstitialAdUnitIds = adUnitIds;
        if (event.equals(EVENT_RESET)) {
            interstitialMediationIndex = 0;
            generateSessionId();
            Log.i(TAG, "Interstitial load Method called with Reset " + interstitialAdOrder.get(interstitialMediationIndex));
            adAdapterMap.get(interstitialAdOrder.get(interstitialMediationIndex)).loadInterstitialAd(this, adUnitIds.getString(interstitialAdOrder.get(interstitialMediationIndex)));
        } else {
            interstitialMediationIndex++;
            if (interstitialMediationIndex <= interstitialAdOrder.size() - 1 && adAdapterMap.get(interstitialAdOrder.get(interstitialMediationIndex)) != null) {
                Log.i(TAG, "Interstitial load Method called with Mediate " + interstitialAdOrder.get(interstitialMediationIndex));
                adAdapterMap.get(interstitialAdOrder.get(interstitialMediationIndex)).loadInterstitialAd(this, adUnitIds.getString(interstitialAdOrder.get(interstitialMediationIndex)));
            } else {
                Log.i(TAG, "Interstitial No offer");
                R1AdServer.getInstance(mContext).notifyNoOffers();
            }
        }
    }

    /**
     * Same waterfall as loadBanner, keyed on offerwallAdOrder and offerwallMediationIndex.
     */
    void loadOfferWall(String event, Bundle adUnitIds) {
        offerwallAdUnitIds = adUnitIds;
        if (event.equals(EVENT_RESET)) {
            offerwallMediationIndex = 0;
            generateSessionId();
            Log.i(TAG, "Offerwall load Method called with Reset " + offerwallAdOrder.get(offerwallMediationIndex));
            adAdapterMap.get(offerwallAdOrder.get(offerwallMediationIndex)).loadOfferwall(this, adUnitIds.getString(offerwallAdOrder.get(offerwallMediationIndex)));
        } else {
            offerwallMediationIndex++;
            if (offerwallMediationIndex <= offerwallAdOrder.size() - 1 && adAdapterMap.get(offerwallAdOrder.get(offerwallMediationIndex)) != null) {
                Log.i(TAG, "Offerwall load Method called with Mediate " + offerwallAdOrder.get(offerwallMediationIndex));
                adAdapterMap.get(offerwallAdOrder.get(offerwallMediationIndex)).loadOfferwall(this, adUnitIds.getString(offerwallAdOrder.get(offerwallMediationIndex)));
            } else {
                Log.i(TAG, "Offerwall No offer");
                R1AdServer.getInstance(mContext).notifyNoOffers();
            }
        }
    }

    /**
     * This is the same waterfall again, run over videoAdOrder and videoMediationIndex.
     */
    void loadVideo(String event, Bundle adUnitIds) {
        videoAdUnitIds = adUnitIds;
        if (event.equals(EVENT_RESET)) {
            videoMediationIndex = 0;
            generateSessionId();
            Log.i(TAG, "Video load Method called with Reset " + videoAdOrder.get(videoMediationIndex));
            adAdapterMap.get(videoAdOrder.get(videoMediationIndex)).loadVideo(this, adUnitIds.getString(videoAdOrder.get(videoMediationIndex)));
        } else {
            videoMediationIndex++;
            if (videoMediationIndex <= videoAdOrder.size() - 1 && adAdapterMap.get(videoAdOrder.get(videoMediationIndex)) != null) {
                Log.i(TAG, "Video load Method called with Mediate " + videoAdOrder.get(videoMediationIndex));
                adAdapterMap.get(videoAdOrder.get(videoMediationIndex)).loadVideo(this, adUnitIds.getString(videoAdOrder.get(videoMediationIndex)));
            } else {
                Log.i(TAG, "Video No offer");
                R1AdServer.getInstance(mContext).notifyNoOffers();
            }
        }
    }

    private String generateSessionId() {
        sessionId = UUID.randomUUID().toString();
        return sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    private void resetSessionId() {
        sessionId = null;
    }

    /**
     * Maps an ad type constant to the string used in the impression URL; any other value gives an
     * empty string.
     */
    private String getAdNetworkString(int adType) {
        switch (adType) {
            case AD_TYPE_BANNER:
                return AD_STR_BANNER;
            case AD_TYPE_INTERSTITIAL:
                return AD_STR_INTERSTITIAL;
            case AD_TYPE_OFFERWALL:
                return AD_STR_OFFERWALL;
            case AD_TYPE_VIDEO:
                return AD_STR_VIDEO;
            default:
                return "";
        }
    }

    /**
     * Advances one type's waterfall with the ids saved by that type's last load. Only
     * interstitial, offerwall and video are handled; any other value, banner included, loads
     * nothing, because banners go through the ViewGroup overload with their frame.
     */
    protected void mediateAdNetwork(int adType) {
        switch (adType) {
            case AD_TYPE_INTERSTITIAL:
                loadInterstitial(EVENT_MEDIATE, interstitialAdUnitIds);
                break;
            case AD_TYPE_OFFERWALL:
                loadOfferWall(EVENT_MEDIATE, offerwallAdUnitIds);
                break;
            case AD_TYPE_VIDEO:
                loadVideo(EVENT_MEDIATE, videoAdUnitIds);
                break;
        }
    }

    protected void mediateAdNetwork(ViewGroup bannerFrame) {
        loadBanner(bannerFrame, mBannerSize, EVENT_MEDIATE, bannerAdUnitIds);
    }


    /**
     * Receives every adapter callback. Error, no offers and not supported all move on to the next
     * network. Loaded counts as an impression and reports offers available. Rewarded reads the int
     * "rewards" from params, which must then be non-null. The network name stays null when params
     * lacks it.
     */
    @Override
    public void notifyAdProxy(int adType, String adCallback, Bundle params, ViewGroup bannerFrame) {
        boolean isImpression = false;
        String adNetworkName = null;
        Log.i(TAG, "Notify Ad proxy to mediate " + adType + "Ad call back " + adCallback);
        if (params != null && params.containsKey(R1MediationBaseAdapter.AD_NETWORK_NAME)) {
            adNetworkName = params.getString(R1MediationBaseAdapter.AD_NETWORK_NAME);
        }
        if (adCallback.equals(AD_ERROR) || adCallback.equals(AD_NO_OFFERS) || adCallback.equals(AD_NOT_SUPPORTED)) {
            if (bannerFrame != null && adType == AD_TYPE_BANNER) {
                mediateAdNetwork(bannerFrame);
            } else {
                mediateAdNetwork(adType);
            }
            isImpression = false;
        } else if (adCallback.equals(AD_LOADED)) {
            isImpression = true;
            R1AdServer.getInstance(mContext).notifyOffersAvailable(adNetworkName);
        } else if (adCallback.equals(AD_CLOSED)) {
            R1AdServer.getInstance(mContext).notifyDidClosed();
        } else if (adCallback.equals(AD_REWARDED)) {
            int rewards = params.getInt("rewards");
            R1AdServer.getInstance(mContext).notifyAboutReward(rewards);
        }
        // Only named third-party networks are reported, so the engage adapter and closes are
        // skipped. A rewarded callback is reported with impression set to false.
        if (adNetworkName != null && !adNetworkName.equals(R1AdServer.ADAPTER_ENGAGE) && !adCallback.equals(AD_CLOSED)) {
            notifyServerForMediation(isImpression, adNetworkName, adType);
        }
    }

    /**
     * Only the adapters clean up; the map, the order lists and the cursors are kept, so a later
     * reset load uses the same adapters.
     */
    protected void cleanUp() {
        Log.i(TAG, "Clean Up called");
        if (adAdapterMap != null && adAdapterMap.size() > 0) {
            Iterator<String> it = adAdapterMap.keySet().iterator();
            while (it.hasNext()) {
                String adapterType = it.next();
                adAdapterMap.get(adapterType).cleanUp();
            }
        }

    }
}
