package com.valdedex.engage.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valdedex.engage.mediation.R1AdServer;

/**
 * Main class
 */
public final class R1Engage {
    private Parameters parameters;
    /**
     * Created eagerly, but its parameters stay null until getInstance receives a context, and
     * every public method relies on them.
     */
    private static R1Engage instance = new R1Engage();
    private R1EngageNotifier notifier;
    public static final String R1ENGAGE_PARAMETERS = "com.r1engage.parameters";

    // Gender
    public static final String GENDER_MALE = "m";
    public static final String GENDER_FEMALE = "f";

    /**
     * Returns singleton instance of R1Engage
     * @param context application context
     * @return {@link R1Engage} singleton object
     */
    static public R1Engage getInstance(Context context) {
        // Only the first call's context is used; later calls return the same parameters. The
        // application context is kept, not the passed activity, which starts R1AdServer (so it
        // must be an Activity when R1AdServer has no instance yet).
        if (instance.parameters == null) {
            instance.parameters = new Parameters(context.getApplicationContext());
            R1AdServer.getInstance(context);
        }
        return instance;
    }

    /**
     * Creates banner view with preset size type
     * @param context application context
     * @param type preset banner size type
     * @return banner view object, or null if context is null
     */
    public R1EngageBannerView getBannerView(Activity context, int type) {
        if (context == null) {
            Log.e("R1Engage", "Context is null");
            return null;
        }
        R1EngageBannerView bannerView = new R1EngageBannerView(context);
        bannerView.setType(type);
        String bannerUrl = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.BANNER;
        // Every banner and launched screen shares this one Parameters object, so setting the URL
        // here overwrites the URL that earlier calls stored in it.
        parameters.setUrl(bannerUrl);
        bannerView.setParameters(parameters);
        return bannerView;
    }

    /**
     * Creates banner view with adaptive size
     * @param context application context
     * @param width width of banner view
     * @param height height of banner view
     * @return banner view object
     */
    public R1EngageBannerView getBannerView(Activity context, int width, int height) {
        // Unlike the preset-size overload, this one does not check the context for null.
        R1EngageBannerView bannerView = new R1EngageBannerView(context);
        bannerView.setSize(width, height);
        String bannerUrl = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.BANNER;
        parameters.setUrl(bannerUrl);
        bannerView.setParameters(parameters);
        return bannerView;
    }

    /**
     * Shows interstitial ad
     * @param context application context
     */
    public void showInterstitial(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, R1Publisher.class);
            parameters.setUrl(R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.INTERSTITIAL_PAGE);
            // The URL is set before the extra is added, so the intent carries the page chosen by
            // this method.
            intent.putExtra(R1ENGAGE_PARAMETERS, parameters);
            context.startActivity(intent);
        }
    }

    /**
     * Shows offerwall
     * @param context application context
     */
    public void showOfferwall(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, R1Publisher.class);
            parameters.setUrl(R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.OFFERWALL_PAGE);
            intent.putExtra(R1ENGAGE_PARAMETERS, parameters);
            context.startActivity(intent);
        }
    }

    /**
     * Shows video ad
     * @param context application context
     */
    public void playVideo(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, R1Publisher.class);
            parameters.setUrl(R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.PLAY_VIDEO_PAGE);
            intent.putExtra(R1ENGAGE_PARAMETERS, parameters);
            context.startActivity(intent);
        }
    }

    /**
     * Opens custom URL
     * @param context application context
     */
    public void openCustomUrl(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, R1Publisher.class);
            parameters.setUrl(R1ProfileInfo.getInstance().getCustomUrl());
            intent.putExtra(R1ENGAGE_PARAMETERS, parameters);
            context.startActivity(intent);
        }
    }

    /**
     * Sets user ID
     * @param userId user ID
     */
    public void setUserId(String userId) {
        parameters.setUserId(userId);
    }

    /**
     * Sets age of current user
     * @param age age of current user
     */
    public void setAge(String age) {
        parameters.setAge(age);
    }

    /**
     * Sets gender of current user
     * @param gender gender of user (m or f)
     */
    public void setGender(String gender) {
        parameters.setGender(gender);
    }

    /**
     * Sets track ID
     * @param trackId track ID (a parameter for tracking purposes)
     */
    public void setTrackId(String trackId) {
        parameters.setTrackId(trackId);
    }

    /**
     * Sets application ID
     * @param appId you application ID
     */
    public void setAppId(String appId) {
        parameters.setAppId(appId);
    }

    /**
     * Testing existed SIDs
     * @param context application context
     */
    public void checkCompletions(Context context) {
        R1TransactionManager.getInstance().testExistSids(context);
    }

    /**
     * Set engage events notifier
     * @param notifier R1EngageNotifier object
     */
    public void setR1EngageNotifier(R1EngageNotifier notifier) {
        // Only one notifier is kept. A new one replaces the old, and null turns all notifications
        // off.
        this.notifier = notifier;
    }

    /**
     * Notifies visitor about rewards
     * @param rewards of user
     */
    public void noifyAboutReward(int rewards) {
        // A reward of zero is never forwarded to the notifier.
        if (rewards == 0) return;
        if (notifier != null)
            notifier.didReceiveNewReward(rewards);
    }

    public void notifyDidClosed() {
        if (notifier != null)
            notifier.didClosed();
    }

    /**
     * Internal notifier about received offers
     */
    public void notifyOffersAvailable(){
        // The didLoaded codes are 0 for offers found, 1 for no offers and 2 for a load error.
        if (notifier != null)
            notifier.didLoaded(0);
    }

    /**
     * Internal notifier about NO received offers
     */
    public void notifyNoOffers(){
        if (notifier != null)
            notifier.didLoaded(1);
    }

    /**
     * Internal notifier about error while receiving offers
     */
    public void notifyLoadError(){
        if (notifier != null)
            notifier.didLoaded(2);
    }

}
