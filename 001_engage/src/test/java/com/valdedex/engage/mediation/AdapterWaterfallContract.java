package com.valdedex.engage.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.valdedex.engage.TestHost;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1EngageAdapter;
import com.valdedex.engage.publisher.R1EngageBannerView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of a network adapter module in the waterfall, run by each module's test on its own
 * adapter: the server's rules put the network first and engage after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdapterWaterfallContract {

    protected TestHost host;

    /** The network's name in the rules: "admob" or "mopub". */
    protected abstract String network();

    /** The class of the network's banner view. */
    protected abstract Class<? extends View> bannerViewClass();

    @Before
    public void setUp() throws Exception {
        // For network "admob" this is {"rule":"waterfall","order":["admob","engage"]}, and the
        // same rule object is reused for every ad type.
        String order = "{\"rule\":\"waterfall\",\"order\":[\"" + network() + "\",\"engage\"]}";
        host = TestHost.started("{\"mediation\":{\"banner\":" + order + ",\"interstitial\":" + order + ",\"offerwall\":"
                + order + ",\"video\":" + order + "},\"offerCount\":{\"banner\":1,\"offerwall\":1,\"video\":1}}");
        // parseRuleObject applies banner, interstitial, offerwall and video in that order. So once
        // the video list holds two entries, every earlier type in the same answer has been
        // applied.
        TestHost.waitFor("rules", () -> R1AdProxy.getInstance().getVideoOrderList().size() == 2);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Bundle ids(String networkId) {
        Bundle ids = new Bundle();
        ids.putString(network(), networkId);
        // Engage gets the same track id, "track-e", whatever id the network gets.
        ids.putString("engage", "track-e");
        return ids;
    }

    private JSONObject bannerReport() throws Exception {
        // Waits for the first banner impression report and parses its body. The report must name
        // this network and carry the proxy's current mediation session.
        JSONObject report = new JSONObject(host.waitForAsked("/notify/impression/banner", 1).get(0).body);
        assertEquals(network(), report.getString("ad_network_id"));
        assertEquals(R1AdProxy.getInstance().getSessionId(), report.getString("mediation_session"));
        return report;
    }

    @Test
    public void registeredFromTheRulesItsBannerShowsInTheFrame() throws Exception {
        R1AdServer.getInstance(host.activity).showBanner(host.frame, 1, ids("banner-unit"));
        host.waitForEvent("loaded 0");
        assertEquals(bannerViewClass(), host.frame.getChildAt(0).getClass());
        assertEquals(1, host.frame.getChildCount());
        assertTrue(bannerReport().getBoolean("impression"));

        // A second banner takes the first one's place.
        R1AdServer.getInstance(host.activity).showBanner(host.frame, 1, ids("banner-unit"));
        // Two events means the second banner's load has reported as well.
        TestHost.waitFor("second banner", () -> host.notifier.events.size() == 2);
        assertEquals(1, host.frame.getChildCount());
    }

    @Test
    public void aFailedBannerGivesTheFrameToTheNextNetwork() throws Exception {
        // An empty network id is what makes the network's banner fail here, so the waterfall goes
        // on to engage.
        R1AdServer.getInstance(host.activity).showBanner(host.frame, 1, ids(""));
        host.waitForAsked(R1Defines.LIST_BANNERS, 1);
        // Checking the last child means it does not matter what the failed network left in the
        // frame.
        assertEquals(R1EngageBannerView.class, host.frame.getChildAt(host.frame.getChildCount() - 1).getClass());
        assertEquals(false, bannerReport().getBoolean("impression"));
    }

    @Test
    public void anInterstitialLoadsShowsAndClosesWithoutTheNextNetwork() {
        R1AdServer.getInstance(host.activity).showInterstitial(ids("interstitial-unit"));
        host.waitForEvent("closed");
        // Comparing the whole list also proves that no reward and no second load were reported.
        assertEquals(Arrays.asList("loaded 0", "closed"), host.notifier.events);
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void offerwallAndVideoAreUnsupportedSoEngageShowsThem() {
        R1AdServer server = R1AdServer.getInstance(host.activity);
        server.showOfferwall(ids("offerwall-unit"));
        assertEquals(2, host.waitForStartedActivity().getIntExtra(R1EngageAdapter.R1ENGAGE_AD_TYPE, -1));
        server.showVideo(ids("video-unit"));
        assertEquals(3, host.waitForStartedActivity().getIntExtra(R1EngageAdapter.R1ENGAGE_AD_TYPE, -1));
    }

    @Test
    public void destroyReachesTheAdapterCleanUp() {
        R1AdServer server = R1AdServer.getInstance(host.activity);
        server.showBanner(host.frame, 1, ids("banner-unit"));
        // Destroy comes right after showBanner and before the looper runs, so the load never gets
        // to report.
        server.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed banner reports nothing.
        assertTrue(host.notifier.events.isEmpty());
    }
}
