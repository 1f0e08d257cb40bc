/*
 * Serves as the entry point for mediated ads: a singleton that owns the adapter map, the Volley
 * queue and the thread pool that R1AdProxy also uses. Creating it wires the context into the proxy
 * and the profile and then starts a fetch of mediation rules. Until rules arrive, a fallback gives
 * every ad type a one-step waterfall over the engage adapter. A successful fetch loads the admob
 * and mopub adapters by reflection and hands the JSON to R1RuleArbitrater; a failed fetch sets a
 * flag that makes the next show call fetch again. Each show call starts a reset waterfall in the
 * proxy, and the notify methods pass results to the publisher's notifier and to R1Engage.
 */
package com.valdedex.engage.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.mediation.adapters.R1MediationBaseAdapter;
import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;
import com.valdedex.engage.mediation.mediationInteface.R1MediationRulesFetch;
import com.valdedex.engage.publisher.R1CheckAdCompletion;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1Engage;
import com.valdedex.engage.publisher.R1EngageAdapter;
import com.valdedex.engage.publisher.R1EngageNotifier;
import com.valdedex.engage.publisher.R1ProfileInfo;
import com.valdedex.engage.publisher.R1Publisher;
import com.valdedex.engage.publisher.R1TransactionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class R1AdServer {

    private Context mContext;
    private static final String TAG = "Mediation  R1AdServer";
    public static final String ADAPTER_ADMOB = "admob";
    public static final String ADAPTER_MOPUB = "mopub";
    public static final String ADAPTER_ENGAGE = "engage";
    private RequestQueue mRequestQueue;
    private HashMap<String, R1MediationBaseAdapter> adapterHashMap;
    /**
     * This is the Intent extra key under which openCustomUrl passes the profile's custom URL to
     * R1Publisher.
     */
    public static final String R1ENGAGE_PARAMETERS = "com.r1engage.parameters";
    private R1EngageNotifier notifier;

    /**
     * These are the sizes for the static executor below. Its LinkedBlockingDeque is unbounded, so
     * ThreadPoolExecutor queues extra tasks rather than add threads, and the pool stays at 10
     * threads.
     */
    private static final int CORE_POOL_SIZE = 10;
    private static final int MAX_POOL_SIZE = 20;
    private static final int KEEP_ALIVE_TIME = 1;
    /**
     * Any reply clears this flag, and an error or an unparseable reply sets it. It is volatile so
     * that a write from the Volley callback is seen by the thread calling the show methods.
     */
    private volatile boolean isMediationRulesFetchedError;
    // Executor
    private static ThreadPoolExecutor executor =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                    TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

    private static R1AdServer sInstance = null;

    /**
     * The order matters: the proxy gets the context and the profile is set up before
     * getMediationRules, which sends the profile and may build the engage adapter from the
     * context.
     */
    private R1AdServer(Context context) {
        mContext = context;
        R1AdProxy.getInstance().initAdProxy(mContext);
        adapterHashMap = new HashMap<String, R1MediationBaseAdapter>();
        R1ProfileInfo.getInstance().initProfile(context);
        getMediationRules(null);
    }

    /**
     * The context is used only on the first call, and later calls get the existing server whatever
     * they pass. It must be an Activity, because adapter setup casts it to one or passes it as
     * one.
     */
    public static R1AdServer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new R1AdServer(context);
        }
        return sInstance;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * The queue is created from the stored context on first use and is shared with the proxy's
     * impression reports.
     */
    public RequestQueue getQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            mRequestQueue = Volley.newRequestQueue(mContext);
            return mRequestQueue;
        }
    }

    /**
     * Each call creates fresh admob and mopub adapters over the same keys, gives the map to the
     * proxy and only then parses the rules, so the proxy's map already holds those adapters. The
     * engage entry from the fallback stays in the map.
     */
    public void parseResponse(JSONObject responseObject) throws JSONException {
        initThirdPartyAdapters(ADAPTER_ADMOB);
        initThirdPartyAdapters(ADAPTER_MOPUB);
        R1AdProxy.getInstance().setAdaptersMap(adapterHashMap);
        R1RuleArbitrater.getInstance().parseRuleObject(responseObject);
    }

    /**
     * Used when the map is empty, so that show calls work before rules are fetched, or when they
     * never are: one engage adapter becomes the whole waterfall for all four ad types.
     */
    private void initEngageAdapter() {
        Log.i(TAG, "Initializing the Engage because rules are not fetched");

        ArrayList adOrderList = new ArrayList<String>();
        R1EngageAdapter adapter = new R1EngageAdapter();
        adapter.initAdapter((Activity) mContext);
        adapterHashMap.put(ADAPTER_ENGAGE, adapter);
        adOrderList.add(ADAPTER_ENGAGE);
        R1RuleArbitrater.getInstance().initWithRules(R1MediationCallback.AD_STR_BANNER, R1RuleArbitrater.RULE_WATERFALL, adOrderList);
        R1RuleArbitrater.getInstance().initWithRules(R1MediationCallback.AD_STR_INTERSTITIAL, R1RuleArbitrater.RULE_WATERFALL, adOrderList);
        R1RuleArbitrater.getInstance().initWithRules(R1MediationCallback.AD_STR_OFFERWALL, R1RuleArbitrater.RULE_WATERFALL, adOrderList);
        R1RuleArbitrater.getInstance().initWithRules(R1MediationCallback.AD_STR_VIDEO, R1RuleArbitrater.RULE_WATERFALL, adOrderList);
        R1AdProxy.getInstance().setAdaptersMap(adapterHashMap);
    }

    public void destroy() {
        R1AdProxy.getInstance().cleanUp();
    }

    /**
     * Builds the adapter through its no-argument constructor and calls its declared
     * initAdapter(Activity). Any failure throws before the put, so that adapter does not enter the
     * map.
     */
    private void initAdmobAdapter(Class admob) throws Exception{
        Log.d(TAG, "Initializing Admob Adapter");
        Object adapter = admob.newInstance();
        Method m = admob.getDeclaredMethod("initAdapter", new Class[]{Activity.class});
        m.invoke(adapter, mContext);
        adapterHashMap.put(ADAPTER_ADMOB, (R1MediationBaseAdapter) adapter);
    }

    private void initMopubAdapter(Class mopub) throws Exception{
        Log.d(TAG, "Initializing Mopub Adapter");
        Object adapter = mopub.newInstance();
        Method m = mopub.getDeclaredMethod("initAdapter", new Class[]{Activity.class});
        m.invoke(adapter, mContext);
        adapterHashMap.put(ADAPTER_MOPUB, (R1MediationBaseAdapter) adapter);
    }

    /**
     * The adapter class is looked up by name, so its SDK is optional. A missing class is logged
     * and skipped, other reflective errors are printed, and in both cases that network stays out
     * of the map. Names are compared ignoring case.
     */
    private void initThirdPartyAdapters(String adNetwork) {
        if (adNetwork.equalsIgnoreCase(ADAPTER_ADMOB)) {
            try {
                Class admob = Class.forName("com.valdedex.engage.mediation.adapters.Admob.AdmobAdapter");
                try {
                    initAdmobAdapter(admob);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Admob SDK not found");
                e.printStackTrace();
            }

        }
        if (adNetwork.equalsIgnoreCase(ADAPTER_MOPUB)) {
            try {
                Class mopub = Class.forName("com.valdedex.engage.mediation.adapters.Mopub.MopubAdapter");
                try {
                    initMopubAdapter(mopub);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Mopub SDK not found");
                e.printStackTrace();
            }
        }
    }

    /**
     * For Demo purpose only
     * */
    public void refreshMediationRulesForDemo(String devTest, R1MediationRulesFetch fetch)
    {
        // Refetches only when the tag equals that literal, and passes fetch on for its callbacks.
        if(devTest.equals("MediationRulesActivity")) {
            getMediationRules(fetch);
        }
    }
    /**
     * Installs the engage fallback only if no adapter is registered yet. A request goes out only
     * while R1Emitter has mediation enabled; otherwise the fallback or the last parsed rules stay
     * in force. The call returns at once, and the listeners below handle the result.
     */
    private void getMediationRules(final R1MediationRulesFetch fetch) {
        if (adapterHashMap.size() == 0) {
            initEngageAdapter();
        }
        if (R1Emitter.getInstance().getMediationEnabled()) {
            String url = R1Defines.R1_ENGAGE_SERVER + R1Defines.MEDIATION_RULES;
            JSONObject postObject = R1ProfileInfo.getInstance().createProfile();
            Log.i(TAG, "Going to get Mediation Rules");
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, postObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Cleared on any reply. A reply that cannot be parsed counts as an error: the
                    // flag goes up again and fetch hears onRulesFetchedError.
                    isMediationRulesFetchedError = false;
                    try {
                        Log.d(TAG, "Mediation Rules fetched " + response);
                        parseResponse(response);
                        if (fetch != null) {
                            fetch.onRulesFetched();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isMediationRulesFetchedError = true;
                        if (fetch != null) {
                            fetch.onRulesFetchedError();
                        }
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    isMediationRulesFetchedError = true;
                    if (fetch != null) {
                        fetch.onRulesFetchedError();
                    }
                    Log.e(TAG, "Error fetching mediation rules" + error);
                }
            });
            getQueue().add(req);
        }
    }

    public void showInterstitial(Bundle adUnitIds) {
        // The refetch is asynchronous, so this load still runs on the rules in place now, and only
        // later loads can use the refetched rules.
        if (isMediationRulesFetchedError) {
            getMediationRules(null);
        }
        R1AdProxy.getInstance().loadInterstitial(R1AdProxy.EVENT_RESET, adUnitIds);
    }

    public void showOfferwall(Bundle adUnitIds) {
        if (isMediationRulesFetchedError) {
            getMediationRules(null);
        }
        R1AdProxy.getInstance().loadOfferWall(R1AdProxy.EVENT_RESET, adUnitIds);
    }

    public void showVideo(Bundle adUnitIds) {
        if (isMediationRulesFetchedError) {
            getMediationRules(null);
        }
        R1AdProxy.getInstance().loadVideo(R1AdProxy.EVENT_RESET, adUnitIds);
    }

    /**
     * This is the same retry-then-reset flow, with the frame and the size passed on for banner
     * adapters.
     */
    public void showBanner(ViewGroup bannerFrame, int bannerSize, Bundle adUnitIds) {
        if (isMediationRulesFetchedError) {
            getMediationRules(null);
        }
        R1AdProxy.getInstance().loadBanner(bannerFrame, bannerSize, R1AdProxy.EVENT_RESET, adUnitIds);
    }

    /**
     * A null context does nothing; otherwise R1Publisher opens with the profile's custom URL.
     */
    public void openCustomUrl(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, R1Publisher.class);
            intent.putExtra(R1ENGAGE_PARAMETERS, R1ProfileInfo.getInstance().getCustomUrl());
            context.startActivity(intent);
        }
    }

    // Profile info
    public void setUserId(String userId) {
        R1ProfileInfo.getInstance().setUserId(userId);
    }

    public void setAge(int age) {
        R1ProfileInfo.getInstance().setAge(age);
    }

    /**
     * The gender is stored as its decimal string, so 1 becomes "1".
     */
    public void setGender(int gender) {
        R1ProfileInfo.getInstance().setGender(String.valueOf(gender));
    }

    public void checkCompletions(Context context) {
        R1TransactionManager.getInstance().checkCompletion(context);
    }

    public void setCheckCompletion(R1CheckAdCompletion checkCompletion) {
        R1TransactionManager.getInstance().setCheckCompletion(checkCompletion);
    }

    public void setR1EngageNotifier(R1EngageNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * A reward of 0 is dropped before either listener hears of it. Any other value, negative
     * included, goes to the notifier if one is set and then to R1Engage.
     */
    public void notifyAboutReward(int reward) {
        if (reward == 0) {
            return;
        }
        if (notifier != null) {
            notifier.didReceiveNewReward(reward);
        }
        R1Engage.getInstance(mContext).noifyAboutReward(reward);
    }

    /**
     * All notify methods drop the event silently when no notifier has been set. Each event also
     * goes to R1Engage, for its own notifier.
     */
    void notifyNoOffers() {
        if (notifier != null) {
            notifier.didLoaded(1);
        }
        R1Engage.getInstance(mContext).notifyNoOffers();
    }

    /**
     * didLoaded receives 2 here, 1 from notifyNoOffers and 0 from notifyOffersAvailable.
     */
    void notifyLoadError() {
        if (notifier != null) {
            notifier.didLoaded(2);
        }
        R1Engage.getInstance(mContext).notifyLoadError();
    }

    void notifyOffersAvailable(String adNetwork) {
        if (notifier != null) {
            notifier.didLoaded(0);
        }
        R1Engage.getInstance(mContext).notifyOffersAvailable();
    }

    public void notifyDidClosed() {
        if (notifier != null) {
            notifier.didClosed();
        }
        R1Engage.getInstance(mContext).notifyDidClosed();
    }
}
