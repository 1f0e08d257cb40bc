/*
 * Robolectric tests for mediation, covering R1AdProxy's per-format waterfall orders and
 * R1AdServer's show calls, checked through the host's recorded requests and notifier events. Each
 * test starts its own TestHost from a JSON answer string, and tearDown closes it. The flow under
 * test runs like this: rules from /mediation replace the engage-only default orders, and a show
 * call asks /list/<format>. If the format has offers, an R1Publisher screen starts on that
 * format's page. If it has none, the next network in the order is tried until a "loaded 1" event
 * ends the waterfall. answerOf is also used by other test classes to read the JSON out of a
 * nativeCallComplete script.
 */
package com.valdedex.engage.mediation;

import static com.valdedex.engage.TestHost.call;
import static com.valdedex.engage.TestHost.webViewIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.valdedex.engage.TestHost;
import com.valdedex.engage.mediation.mediationInteface.R1MediationRulesFetch;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1EngageAdapter;
import com.valdedex.engage.publisher.R1EngageBannerView;
import com.valdedex.engage.publisher.R1Publisher;
import com.valdedex.engage.publisher.R1WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {

    private TestHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Only the "engage" key is filled. Its value comes back as the track-id extra of the started
     * publisher intent, as assertStarted checks.
     */
    private static Bundle engageIds(String trackId) {
        Bundle ids = new Bundle();
        ids.putString("engage", trackId);
        return ids;
    }

    @Test
    public void serverRulesReplaceTheEngageOnlyWaterfalls() throws Exception {
        // The answer gives banner and video waterfall rules and gives offerwall a rule other than
        // "waterfall"; interstitial is left out.
        host = TestHost.started("{\"mediation\":{\"banner\":{\"rule\":\"waterfall\",\"order\":[\"admob\",\"engage\"]},"
                + "\"video\":{\"rule\":\"waterfall\",\"order\":[\"engage\",\"mopub\"]},"
                + "\"offerwall\":{\"rule\":\"other\",\"order\":[\"mopub\"]}}}");
        // Read straight after start, before the asynchronous fetch can land, so both orders are
        // still the engage-only default.
        R1AdProxy proxy = R1AdProxy.getInstance();
        List<String> engageOnly = Arrays.asList("engage");
        assertEquals(engageOnly, proxy.getBannerOrderList());
        assertEquals(engageOnly, proxy.getVideoOrderList());

        // The rules request body is the device profile as JSON; waitForAsked blocks until one
        // /mediation ask is recorded.
        JSONObject profile = new JSONObject(host.waitForAsked("/mediation", 1).get(0).body);
        assertEquals("Android", profile.getString("osName"));
        assertTrue(profile.has("aid"));

        // The banner order growing to two entries is the sign that the answer has been applied.
        TestHost.waitFor("rules", () -> proxy.getBannerOrderList().size() == 2);
        assertEquals(Arrays.asList("admob", "engage"), proxy.getBannerOrderList());
        assertEquals(Arrays.asList("engage", "mopub"), proxy.getVideoOrderList());
        // Left out of the answer, or not a waterfall: the order stays.
        assertEquals(engageOnly, proxy.getInterstitialOrderList());
        assertEquals(engageOnly, proxy.getOfferwallOrderList());
    }

    @Test
    public void fullScreenFormatsOpenThePublisherWithTheirPage() throws Exception {
        // An empty mediation object keeps the engage-only orders, so each show call goes straight
        // to engage; offerCount gives every format offers.
        host = TestHost.started("{\"mediation\":{},\"offerCount\":{\"interstitial\":2,\"offerwall\":1,\"video\":3}}");
        R1AdServer server = R1AdServer.getInstance(host.activity);
        server.showInterstitial(engageIds("track-i"));
        // The ad type extra is 1 for interstitial, 2 for offerwall and 3 for video, matching the
        // three checks here.
        assertStarted(host.waitForStartedActivity(), R1Defines.INTERSTITIAL_PAGE, 1, "track-i");
        server.showOfferwall(engageIds("track-o"));
        assertStarted(host.waitForStartedActivity(), R1Defines.OFFERWALL_PAGE, 2, "track-o");
        server.showVideo(engageIds("track-v"));
        assertStarted(host.waitForStartedActivity(), R1Defines.PLAY_VIDEO_PAGE, 3, "track-v");

        JSONObject listAsk = new JSONObject(host.asked("/list/interstitial").get(0).body);
        // The list body carries mediation_session exactly when the proxy holds a session id. With
        // a one-entry order, engage is flagged as the last step.
        assertEquals(R1AdProxy.getInstance().getSessionId() != null, listAsk.has("mediation_session"));
        assertTrue(listAsk.getBoolean("is_last_mediation_step"));
    }

    private static void assertStarted(Intent intent, String page, int adType, String trackId) {
        assertEquals(R1Publisher.class.getName(), intent.getComponent().getClassName());
        // The parameters extra is the static server, the version string and the page name joined
        // with no separator.
        assertEquals(R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + page,
                intent.getStringExtra(R1EngageAdapter.R1ENGAGE_PARAMETERS));
        assertEquals(adType, intent.getIntExtra(R1EngageAdapter.R1ENGAGE_AD_TYPE, -1));
        assertEquals(trackId, intent.getStringExtra(R1EngageAdapter.R1Engage_TRACK_ID));
    }

    @Test
    public void withoutOffersTheNextNetworkIsTriedThenNoOffersIsTold() throws Exception {
        // mopub is the second network here and has no adapter on the test class path.
        String noAdapter = "{\"rule\":\"waterfall\",\"order\":[\"engage\",\"mopub\"]}";
        // Interstitial lists engage twice, so with zero offers engage is asked a second time as
        // the next step.
        host = TestHost.started("{\"mediation\":{\"interstitial\":{\"rule\":\"waterfall\",\"order\":[\"engage\",\"engage\"]},"
                + "\"offerwall\":" + noAdapter + ",\"video\":" + noAdapter + "},"
                + "\"offerCount\":{\"interstitial\":0,\"offerwall\":0,\"video\":0}}");
        // Waiting until video has two entries makes sure the rules are in place before any show
        // call.
        TestHost.waitFor("rules", () -> R1AdProxy.getInstance().getVideoOrderList().size() == 2);
        R1AdServer server = R1AdServer.getInstance(host.activity);
        server.showInterstitial(engageIds("track-i"));
        host.waitForEvent("loaded 1");
        // Two list asks, one per engage entry in the order; then "loaded 1" is reported once the
        // order runs out.
        assertEquals(2, host.asked("/list/interstitial").size());

        // A next network without an adapter (none is on this module's class path) ends the waterfall.
        server.showOfferwall(engageIds("track-o"));
        // Each failed format adds exactly one event, so the count marks the end of each waterfall.
        TestHost.waitFor("offerwall", () -> host.notifier.events.size() == 2);
        server.showVideo(engageIds("track-v"));
        TestHost.waitFor("video", () -> host.notifier.events.size() == 3);
        assertEquals(Arrays.asList("loaded 1", "loaded 1", "loaded 1"), host.notifier.events);
        // None of the three show calls started a publisher screen.
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void aFailedRulesFetchIsRetriedAndAFailedListEndsTheWaterfall() throws Exception {
        // With "{}" the first /mediation ask yields no rules. The 500 ms wait below gives its
        // error time to arrive before the show call.
        host = TestHost.started("{}");
        host.waitForAsked("/mediation", 1);
        final long answered = System.currentTimeMillis() + 500;
        TestHost.waitFor("the rules error", () -> System.currentTimeMillis() > answered);
        R1AdServer server = R1AdServer.getInstance(host.activity);
        server.showInterstitial(engageIds("track-i"));
        host.waitForEvent("loaded 1");
        // The show call caused a second /mediation ask, the retry.
        assertEquals(2, host.asked("/mediation").size());

        // With the server stopped, the video list ask fails, and that failure must still end the
        // waterfall with "loaded 1".
        host.server.stop();
        server.showVideo(engageIds("track-v"));
        TestHost.waitFor("the list error", () -> host.notifier.events.size() == 2);
        assertEquals(Arrays.asList("loaded 1", "loaded 1"), host.notifier.events);
    }

    @Test
    public void bannerGoesInTheFrameAndLoadsItsPageWithOffersOnly() throws Exception {
        // Banner preset 2 becomes 300x250 in both the list body and the page profile.
        host = TestHost.started("{\"mediation\":{},\"offerCount\":{\"banner\":4}}");
        R1AdServer.getInstance(host.activity).showBanner(host.frame, 2, engageIds("track-b"));
        // showBanner puts the banner view in the frame as its first child.
        R1EngageBannerView banner = (R1EngageBannerView) host.frame.getChildAt(0);
        JSONObject listAsk = new JSONObject(host.waitForAsked("/list/banner", 1).get(0).body);
        assertEquals(300, listAsk.getInt("width"));
        assertEquals(250, listAsk.getInt("height"));
        TestHost.waitFor("banner page", () -> webViewIn(banner) != null);
        R1WebView webView = webViewIn(banner);
        assertEquals(R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.BANNER,
                shadowOf(webView).getLastLoadedUrl());
        // Call id "4" is echoed as the first argument of the answer script.
        JSONObject profile = answerOf(call(webView, "getProfile", "4", null));
        assertEquals("predefined", profile.getString("bannerSize"));
        assertEquals(300, profile.getInt("width"));
        assertEquals(250, profile.getInt("height"));
        // The first host is closed here so a second one can replace it; tearDown then closes only
        // the second.
        host.close();

        // Engage is listed twice with zero banner offers, so the waterfall reaches its second
        // entry and then ends.
        host = TestHost.started("{\"mediation\":{\"banner\":{\"rule\":\"waterfall\",\"order\":[\"engage\",\"engage\"]}},"
                + "\"offerCount\":{\"banner\":0}}");
        TestHost.waitFor("rules", () -> R1AdProxy.getInstance().getBannerOrderList().size() == 2);
        R1AdServer.getInstance(host.activity).showBanner(host.frame, 1, engageIds("track-b"));
        host.waitForEvent("loaded 1");
        // The next network got the frame; no banner page loaded.
        assertEquals(2, host.frame.getChildCount());
        assertEquals(null, webViewIn(host.frame));
    }

    /** The JSON that the answer script hands to nativeCallComplete. */
    public static JSONObject answerOf(String script) throws Exception {
        // Takes the text between the first ", " and the last ");". For example,
        // R1InternalSocialBridge.nativeCallComplete(7, {"a":1}); gives {"a":1}. Only answers that
        // are JSON objects parse.
        return new JSONObject(script.substring(script.indexOf(", ") + 2, script.lastIndexOf(");")));
    }

    @Test
    public void pageTellsOffersAndNoOffers() throws Exception {
        host = TestHost.started("{\"mediation\":{},\"offerCount\":{\"interstitial\":2}}");
        // notifyOffersAvailable reports "loaded 0" and notifyNoOffers reports "loaded 1". The
        // asserts follow each call with no wait, so both reports happen synchronously.
        R1AdServer.getInstance(host.activity).showInterstitial(engageIds("track-i"));
        R1Publisher publisher = TestHost.openPublisher(host.waitForStartedActivity()).get();
        R1WebView webView = webViewIn(publisher);
        call(webView, "notifyOffersAvailable", "1", null);
        assertEquals(Arrays.asList("loaded 0"), host.notifier.events);
        call(webView, "notifyNoOffers", "2", null);
        assertEquals(Arrays.asList("loaded 0", "loaded 1"), host.notifier.events);
        // The engage network's own events are not reported as impressions.
        assertEquals(0, host.asked("/notify/impression").size());
    }

    @Test
    public void demoRefreshFetchesRulesForItsCallerOnly() throws Exception {
        host = TestHost.started(TestHost.NO_RULES);
        host.waitForAsked("/mediation", 1);
        final List<String> told = new ArrayList<>();
        // Records each callback so the test can check both the order and the count of calls.
        R1MediationRulesFetch fetch = new R1MediationRulesFetch() {
            @Override
            public void onRulesFetched() {
                told.add("fetched");
            }

            @Override
            public void onRulesFetchedError() {
                told.add("error");
            }
        };
        R1AdServer server = R1AdServer.getInstance(host.activity);
        // The "OtherActivity" caller triggers no fetch; only the "MediationRulesActivity" call
        // makes the second /mediation ask.
        server.refreshMediationRulesForDemo("OtherActivity", fetch);
        server.refreshMediationRulesForDemo("MediationRulesActivity", fetch);
        TestHost.waitFor("fetched", () -> told.contains("fetched"));
        assertEquals(2, host.asked("/mediation").size());

        host.server.stop();
        // With the server stopped, the same caller gets onRulesFetchedError. The final list shows
        // exactly one callback per successful or failed fetch.
        server.refreshMediationRulesForDemo("MediationRulesActivity", fetch);
        TestHost.waitFor("error", () -> told.contains("error"));
        assertEquals(Arrays.asList("fetched", "error"), told);
    }
}
