/*
 * Tests the public R1Engage facade. Its show calls start R1Publisher on the matching static page,
 * and its setters feed the profile that the banner page reads through the bridge. Banner views are
 * checked in both a preset and an explicit size. setUp builds one host per test with
 * TestHost.withData and NO_RULES, and tearDown closes it.
 */
package com.valdedex.engage.publisher;

import static com.valdedex.engage.TestHost.call;
import static com.valdedex.engage.TestHost.webViewIn;
import static com.valdedex.engage.mediation.MediationTest.answerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.valdedex.engage.TestHost;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.storage.R1EngageCache;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngageTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.withData(TestHost.NO_RULES);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * A full static page URL is the static server, then the version string, then the page name.
     */
    private static String page(String name) {
        return R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + name;
    }

    /**
     * Waits for the next started activity, opens it as a publisher screen and returns its web
     * view. Each show call before this must have started a screen.
     */
    private R1WebView openStarted() {
        return webViewIn(TestHost.openPublisher(host.waitForStartedActivity()).get());
    }

    @Test
    public void showCallsOpenThePublisherOnTheirPage() {
        R1Engage engage = R1Engage.getInstance(host.activity);
        engage.setR1EngageNotifier(host.notifier);
        // R1Engage starts the ad server side, which asks for the rules.
        host.waitForAsked("/mediation", 1);

        engage.showInterstitial(host.activity);
        ActivityController<R1Publisher> screen = TestHost.openPublisher(host.waitForStartedActivity());
        R1WebView interstitial = webViewIn(screen.get());
        assertEquals(page(R1Defines.INTERSTITIAL_PAGE), shadowOf(interstitial).getLastLoadedUrl());
        call(interstitial, "notifyOffersAvailable", "1", null);
        call(interstitial, "close", "2", null);
        // The events are checked after pause. By then the page's close call has added "closed"
        // after "loaded 0".
        screen.pause();
        assertEquals(Arrays.asList("loaded 0", "closed"), host.notifier.events);

        engage.showOfferwall(host.activity);
        assertEquals(page(R1Defines.OFFERWALL_PAGE), shadowOf(openStarted()).getLastLoadedUrl());
        engage.playVideo(host.activity);
        assertEquals(page(R1Defines.PLAY_VIDEO_PAGE), shadowOf(openStarted()).getLastLoadedUrl());

        // The custom URL is read from R1ProfileInfo when the screen opens; both R1Engage and
        // R1AdServer open it unchanged.
        R1ProfileInfo.getInstance().setCustomUrl("http://127.0.0.1:1/custom.html");
        engage.openCustomUrl(host.activity);
        assertEquals("http://127.0.0.1:1/custom.html", shadowOf(openStarted()).getLastLoadedUrl());
        R1AdServer.getInstance(host.activity).openCustomUrl(host.activity);
        assertEquals("http://127.0.0.1:1/custom.html", shadowOf(openStarted()).getLastLoadedUrl());
    }

    @Test
    public void bannerViewsLoadTheBannerPageWithTheirSizeAndProfile() throws Exception {
        R1Engage engage = R1Engage.getInstance(host.activity);
        engage.setUserId("u1");
        engage.setAge("30");
        // GENDER_FEMALE reaches the page profile as "f".
        engage.setGender(R1Engage.GENDER_FEMALE);
        engage.setAppId("app-9");
        engage.setTrackId("t-3");

        // Preset 2 gives a 300x250 banner whose profile says "predefined".
        R1EngageBannerView preset = engage.getBannerView(host.activity, 2);
        host.frame.addView(preset);
        preset.loadAd();
        R1WebView webView = webViewIn(preset);
        assertEquals(page(R1Defines.BANNER), shadowOf(webView).getLastLoadedUrl());
        JSONObject profile = answerOf(call(webView, "getProfile", "1", null));
        assertEquals("predefined", profile.getString("bannerSize"));
        assertEquals(300, profile.getInt("width"));
        assertEquals(250, profile.getInt("height"));
        assertEquals("u1", profile.getString("userId"));
        assertEquals("30", profile.getString("age"));
        assertEquals("f", profile.getString("gender"));
        assertEquals("app-9", profile.getString("appId"));
        // A click with a sid stores the track id set on R1Engage against that sid.
        call(webView, "click", "2", "{\"sid\":\"s9\"}");
        assertEquals("t-3", R1EngageCache.getInstance().getTrackIdFromMap(host.activity, "s9"));

        // With width and height given directly, the profile leaves out bannerSize and reports the
        // sizes as passed.
        R1EngageBannerView adaptive = engage.getBannerView(host.activity, 400, 60);
        host.frame.addView(adaptive);
        adaptive.loadAd();
        profile = answerOf(call(webViewIn(adaptive), "getProfile", "3", null));
        assertFalse(profile.has("bannerSize"));
        assertEquals(400, profile.getInt("width"));
        assertEquals(60, profile.getInt("height"));
    }
}
