/*
 * Drives the Unity plugin's static calls end to end under Robolectric, against a `TestHost` whose
 * server data holds sid "a" with a reward of 5. Profile setters run first, so that the profile
 * answered later to a banner's page carries them. Banner calls add views to the activity's
 * content, and page calls start activities that the test reads back from their intents. The test
 * then clicks on the interstitial page and closes the screen. It waits until the reward and the
 * close appear in the `UnityPlayer` log, which is where `UnitySendMessage` writes each message.
 */
package com.valdedex.engage.unity;

import static com.valdedex.engage.TestHost.call;
import static com.valdedex.engage.TestHost.webViewIn;
import static com.valdedex.engage.mediation.MediationTest.answerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.valdedex.engage.TestHost;
import com.valdedex.engage.publisher.Parameters;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1Engage;
import com.valdedex.engage.publisher.R1EngageBannerView;
import com.valdedex.engage.publisher.R1Publisher;
import com.valdedex.engage.publisher.R1WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class R1NativeAdPluginTest {

    /**
     * Assigned by the test itself, and closed by `tearDown` after every test.
     */
    private TestHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Relies on each new banner being appended as the last child of the content view; a non-banner
     * last child would throw `ClassCastException`.
     */
    private R1EngageBannerView lastBanner() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        return (R1EngageBannerView) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Counts banner children, so the test can tell a removed banner from one that is only hidden.
     */
    private int bannersInContent() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        int banners = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            banners += content.getChildAt(i) instanceof R1EngageBannerView ? 1 : 0;
        }
        return banners;
    }

    /**
     * Assumes the banner was added with `FrameLayout` layout params; its gravity tells top from
     * bottom.
     */
    private static int gravityOf(View banner) {
        return ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity;
    }

    /**
     * Consumes the next started intent and reads the page URL out of the serialized `Parameters`
     * extra.
     */
    private String startedPage() {
        Intent intent = host.waitForStartedActivity();
        return ((Parameters) intent.getSerializableExtra(R1Engage.R1ENGAGE_PARAMETERS)).getUrl();
    }

    /**
     * Each entry is logged as "object method text", so a message sent with empty text ends in a
     * space.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-xhdpi")
    public void unityDrivesBannersAdsAndGetsRewardAndClose() throws Exception {
        // Sid "a" is answered as completed with reward 5, which is what reaches Unity as
        // "AdHandler onDidReceiveNewReward 5".
        host = TestHost.withData("{\"mediation\":{},\"sids\":{\"a\":{\"status\":\"completed\",\"reward\":5}}}");
        String base = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString();
        R1NativeAdPlugin.setApplicationId(host.activity, "app-u");
        R1NativeAdPlugin.setCallbackHandlerName("AdHandler");
        R1NativeAdPlugin.setAge("22");
        R1NativeAdPlugin.setGender("m");
        R1NativeAdPlugin.setUserId("u-7");
        R1NativeAdPlugin.setTrackId("t-u");

        // With these arguments the banner sits at the top and loads `base` plus `BANNER`.
        R1NativeAdPlugin.showBanner(2, 0);
        R1EngageBannerView top = lastBanner();
        assertEquals(Gravity.TOP, gravityOf(top));
        assertEquals(base + R1Defines.BANNER, shadowOf(webViewIn(top)).getLastLoadedUrl());

        // The smart banner appears asynchronously, so the test waits for a new last child before
        // it checks that the old one is `GONE`.
        R1NativeAdPlugin.showSmartBanners(1);
        TestHost.waitFor("smart banner", () -> lastBanner() != top);
        R1EngageBannerView bottom = lastBanner();
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(Gravity.BOTTOM, gravityOf(bottom));
        assertEquals(host.activity.getWindowManager().getDefaultDisplay().getWidth(), bottom.getLayoutParams().width);
        // Asks the bottom banner's page bridge for the profile under callback id "1"; its width
        // must equal the display width in pixels.
        JSONObject profile = answerOf(call(webViewIn(bottom), "getProfile", "1", null));
        assertEquals(host.activity.getWindowManager().getDefaultDisplay().getWidth(), profile.getInt("width"));
        assertEquals("app-u", profile.getString("appId"));
        assertEquals("u-7", profile.getString("userId"));
        assertEquals("22", profile.getString("age"));
        assertEquals("m", profile.getString("gender"));
        // Hiding only sets `GONE`; the count below stays 1 because the top banner was already
        // removed when the bottom one was shown.
        R1NativeAdPlugin.hideBanner();
        assertEquals(View.GONE, bottom.getVisibility());
        // Each show takes the old banner out of the content.
        assertEquals(1, bannersInContent());
        R1NativeAdPlugin.showBanner(1, 1);
        assertEquals(1, bannersInContent());

        R1NativeAdPlugin.showOfferwall();
        assertEquals(base + R1Defines.OFFERWALL_PAGE, startedPage());
        R1NativeAdPlugin.showVideo();
        assertEquals(base + R1Defines.PLAY_VIDEO_PAGE, startedPage());
        R1NativeAdPlugin.showInterstitial();
        Intent interstitial = host.waitForStartedActivity();
        // Opened through `TestHost` so that the screen's web view exists and has loaded its page.
        ActivityController<R1Publisher> screen = TestHost.openPublisher(interstitial);
        R1WebView page = webViewIn(screen.get());
        assertEquals(base + R1Defines.INTERSTITIAL_PAGE, shadowOf(page).getLastLoadedUrl());
        // Clicks sid "a" through the bridge; the finish and pause that follow are what the test
        // expects to end in the reward and close messages.
        call(page, "click", "2", "{\"sid\":\"a\"}");
        screen.get().finish();
        screen.pause();

        TestHost.waitFor("reward in Unity", () -> unityMessages().contains("AdHandler onDidReceiveNewReward 5"));
        // The close is sent with empty text, hence the trailing space; the full log is the failure
        // message.
        assertTrue(unityMessages().toString(), unityMessages().contains("AdHandler onDidClosed "));
    }
}
