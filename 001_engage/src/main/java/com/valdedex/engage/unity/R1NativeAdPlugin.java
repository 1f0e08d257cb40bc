/*
 * Bridges Unity script calls to the engage ad library on Android. setApplicationId must run first:
 * it stores the host activity in the single plugin instance and registers that instance as the
 * R1Engage notifier, and every other static method reads that stored activity. View work is posted
 * to the activity's UI thread. The current banner is kept in one static field that both the
 * calling thread and those UI tasks read and replace. Reward and close events from R1Engage go
 * back to a Unity object through UnitySendMessage.
 */
package com.valdedex.engage.unity;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.publisher.R1Engage;
import com.valdedex.engage.publisher.R1EngageBannerView;
import com.valdedex.engage.publisher.R1EngageNotifier;
import com.unity3d.player.UnityPlayer;

public class R1NativeAdPlugin implements R1EngageNotifier{

    private Activity activity;
    private static R1NativeAdPlugin r1NativeAdPlugin;
    /**
     * Volatile because showSmartBanners reads and clears it on the calling thread while the posted
     * UI tasks replace it.
     */
    private static volatile R1EngageBannerView bannerView = null;
    private String callbackHandlerName;
    private static final String LOG = "R1NativeAdPlugin";

    /**
     * Position codes sent from Unity: 0 puts the banner at the top, 1 at the bottom, and any other
     * value also falls back to the bottom.
     */
    private static int BANNER_POSITION_TOP = 0;
    private static int BANNER_POSITION_BOTTOM = 1;

    private R1NativeAdPlugin(){
    }

    /**
     * The instance is created on the first call and returned by every later call, so the activity
     * and handler name set on it are shared by all the static methods.
     */
    public static R1NativeAdPlugin getInstance(){
        if(r1NativeAdPlugin == null){
            r1NativeAdPlugin = new R1NativeAdPlugin();
        }

        return r1NativeAdPlugin;
    }

    /**
     * Must run before any other static method here, since they all dereference the activity stored
     * on the instance.
     */
    public static void setApplicationId(Activity activity, String applicationId){
        r1NativeAdPlugin = R1NativeAdPlugin.getInstance();
        r1NativeAdPlugin.activity = activity;

        // If this is the app's first R1Engage.getInstance call, it creates the shared parameters
        // from this activity's application context and starts R1AdServer with the activity.
        R1Engage.getInstance(r1NativeAdPlugin.activity).setR1EngageNotifier(r1NativeAdPlugin);

        R1Emitter.getInstance().setEngageEnabled(true);
        R1Emitter.getInstance().setApplicationId(applicationId);
    }

    /**
     * Sizes 0 to 6 are passed through as the preset banner type, and any other size becomes type
     * 1; for example, size 9 gives a type 1 banner.
     */
    public static void showBanner(final int size, final int position){
        r1NativeAdPlugin.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The old banner is hidden and taken out of the content layout.
                        if (bannerView != null) {
                            bannerView.setVisibility(View.GONE);
                            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                            bannerView = null;
                        }
                        switch (size) {
                            case 0:
                                bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, 0);
                                break;
                            case 1:
                                bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, 1);
                                break;
                            case 2:
                                bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, 2);
                                break;
                            case 3:
                                bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, 3);
                                break;
                            case 4:
                                bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, 4);
                                break;
                            case 5:
                                bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, 5);
                                break;
                            case 6:
                                bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, 6);
                                break;
                            default:
                                bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, 1);
                                break;
                        }

                        // Only the gravity of the banner view's own layout params is changed
                        // before they are used to attach it.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
                        if(position == BANNER_POSITION_TOP){
                            params.gravity = Gravity.TOP;
                        }
                        else if(position == BANNER_POSITION_BOTTOM){
                            params.gravity = Gravity.BOTTOM;
                        }
                        else{
                            params.gravity = Gravity.BOTTOM;
                        }
                        // addContentView places the banner over the activity's existing content
                        // rather than replacing it, so only the banner field tracks what must be
                        // removed later.
                        r1NativeAdPlugin.activity.addContentView(bannerView, params);
                        bannerView.loadAd();
                    }
                }
        );
    }

    /**
     * Builds a banner as wide as the display and 50 high, placed at the top or bottom by the same
     * position codes as showBanner.
     */
    public static void showSmartBanners(final int position){
        if (bannerView != null) {
            // hide the old banner itself, the field is cleared before the UI thread runs
            final R1EngageBannerView oldBannerView = bannerView;
            // runOnUiThread runs the task at once when called on the UI thread; otherwise it
            // queues it ahead of the build task posted below, so the old banner goes before the
            // new one is added.
            r1NativeAdPlugin.activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            oldBannerView.setVisibility(View.GONE);
                            // A show task that ran meanwhile may have taken it out already.
                            if (oldBannerView.getParent() != null) {
                                ((ViewGroup) oldBannerView.getParent()).removeView(oldBannerView);
                            }
                        }
                    }
            );
            bannerView = null;
        }
        r1NativeAdPlugin.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Display.getSize fills the point with the display size in pixels. For a
                        // display 1080 wide, the banner is asked for at 1080 by 50.
                        Display display = r1NativeAdPlugin.activity.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;

                        // A banner that a show call set after the check above is taken out here.
                        if (bannerView != null) {
                            bannerView.setVisibility(View.GONE);
                            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                        }
                        // The width and height overload sets the size instead of a preset type and
                        // points the shared parameters at the banner URL.
                        bannerView = R1Engage.getInstance(r1NativeAdPlugin.activity).getBannerView(r1NativeAdPlugin.activity, width, 50);

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
                        if(position == BANNER_POSITION_TOP){
                            params.gravity = Gravity.TOP;
                        }
                        else if(position == BANNER_POSITION_BOTTOM){
                            params.gravity = Gravity.BOTTOM;
                        }
                        else{
                            params.gravity = Gravity.BOTTOM;
                        }
                        r1NativeAdPlugin.activity.addContentView(bannerView, params);
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.loadAd();
                    }
                }
        );
    }

    /**
     * Each show call runs on the UI thread, where R1Engage sets the page URL on the shared
     * parameters and starts R1Publisher with them as an extra.
     */
    public static void showInterstitial(){
        r1NativeAdPlugin.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        R1Engage.getInstance(r1NativeAdPlugin.activity).showInterstitial(r1NativeAdPlugin.activity);
                    }
                }
        );
    }

    public static void showOfferwall(){
        r1NativeAdPlugin.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        R1Engage.getInstance(r1NativeAdPlugin.activity).showOfferwall(r1NativeAdPlugin.activity);
                    }
                }
        );
    }

    public static void showVideo(){
        r1NativeAdPlugin.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        R1Engage.getInstance(r1NativeAdPlugin.activity).playVideo(r1NativeAdPlugin.activity);
                    }
                }
        );
    }

    /**
     * Only hides the banner. The field keeps it, so the next show call takes it out and adds a new
     * one.
     */
    public static void hideBanner(){
        r1NativeAdPlugin.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Does nothing when no banner has been shown yet.
                        if (bannerView != null) {
                            bannerView.setVisibility(View.GONE);
                        }
                    }
                }
        );
    }

    /**
     * The setters below store values in the shared R1Engage parameters, which later banner and
     * page calls hand on.
     */
    public static void setAge(String age) {
        R1Engage.getInstance(r1NativeAdPlugin.activity).setAge(age);
    }

    /**
     * Names the Unity GameObject that gets the reward and close messages. If it is null or empty,
     * those events are not sent to Unity.
     */
    public static void setCallbackHandlerName(String unityClassName) {
        r1NativeAdPlugin.callbackHandlerName = unityClassName;
    }

    public static void setGender(String gender) {
        R1Engage.getInstance(r1NativeAdPlugin.activity).setGender(gender);
    }

    public static void setUserId(String userId) {
        R1Engage.getInstance(r1NativeAdPlugin.activity).setUserId(userId);
    }

    public static void setTrackId(String trackId) {
        R1Engage.getInstance(r1NativeAdPlugin.activity).setTrackId(trackId);
    }

    @Override
    public void didReceiveNewReward(int rewards) {
        if (r1NativeAdPlugin.callbackHandlerName != null && !r1NativeAdPlugin.callbackHandlerName.isEmpty())
            UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidReceiveNewReward", "" + rewards);


    }

    /**
     * R1Engage passes 0 when offers arrived, 1 when there were none and 2 on a load error; this
     * plugin forwards none of these to Unity.
     */
    @Override
    public void didLoaded(int code) {
    }

    @Override
    public void didClosed() {
        // Logs at INFO level under the tag "Close", together with the current handler name, even
        // when there is no handler to message.
        Log.println(Log.INFO,"Close"," Close Did close called " + r1NativeAdPlugin.callbackHandlerName);
        if (r1NativeAdPlugin.callbackHandlerName != null && !r1NativeAdPlugin.callbackHandlerName.isEmpty()){
            UnityPlayer.UnitySendMessage(r1NativeAdPlugin.callbackHandlerName, "onDidClosed", "");
        }
    }

}
