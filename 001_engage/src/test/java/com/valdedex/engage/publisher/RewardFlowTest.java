/*
 * Tests the reward flow. Offer clicks store their sids with the screen's track id. Completion
 * checks send every stored sid to /check, sum the rewards of the completed ones, report the sum
 * and the track ids, and keep only pending sids. A check is set off by a complete call from the
 * page, by leaving the screen, or by checkCompletions. Each test starts its own host from SIDS and
 * closes it in tearDown.
 */
package com.valdedex.engage.publisher;

import static com.valdedex.engage.TestHost.call;
import static com.valdedex.engage.TestHost.webViewIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valdedex.engage.TestHost;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.storage.R1EngageCache;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RewardFlowTest {

    /**
     * Rewards 5 and "10" sum to 15, so a reward sent as a string still counts; any sid not listed
     * here, such as f, is unknown to the server.
     */
    private static final String SIDS = "{\"mediation\":{},\"offerCount\":{\"interstitial\":1},\"sids\":{"
            + "\"a\":{\"status\":\"completed\",\"reward\":5},\"b\":{\"status\":\"completed\",\"reward\":\"10\"},"
            + "\"c\":{\"status\":\"pending\"},\"d\":{\"status\":\"rejected\"},\"e\":{\"status\":\"expired\"}}}";

    private TestHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Opens the offerwall page with ad type 2; the track id may be null.
     */
    private ActivityController<R1Publisher> openOffer(String trackId) {
        Intent intent = new Intent(host.activity, R1Publisher.class);
        intent.putExtra(R1EngageAdapter.R1ENGAGE_PARAMETERS, R1Defines.R1_ENGAGE_STATIC_SERVER + "offerwall.html");
        intent.putExtra(R1EngageAdapter.R1ENGAGE_AD_TYPE, 2);
        intent.putExtra(R1EngageAdapter.R1Engage_TRACK_ID, trackId);
        return TestHost.openPublisher(intent);
    }

    /**
     * Sends one click per sid, all under call id "1".
     */
    private void click(R1WebView page, String... sids) {
        for (String sid : sids) {
            call(page, "click", "1", "{\"sid\":\"" + sid + "\"}");
        }
    }

    private HashSet<String> storedSids() {
        // Takes the keys of the database's sid map as a set, so order does not matter in the
        // comparisons.
        return new HashSet<>(R1EngageDbHelper.getR1EngageDbHelper(host.activity).selectSidsMap().keySet());
    }

    @Test
    public void clickStoresTheSidOnceAndItsTrackId() throws Exception {
        host = TestHost.started(SIDS);
        R1WebView page = webViewIn(openOffer("track-7").get());
        // Clicking "a" twice stores it once, and a click with no sid key stores nothing.
        click(page, "a", "a");
        call(page, "click", "2", "{\"other\":1}");
        assertEquals(new HashSet<>(Arrays.asList("a")), storedSids());
        assertEquals("track-7", R1EngageCache.getInstance().getTrackIdFromMap(host.activity, "a"));

        // A screen without a track id still stores the sid but maps no track id to it.
        click(webViewIn(openOffer(null).get()), "b");
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), storedSids());
        assertEquals(null, R1EngageCache.getInstance().getTrackIdFromMap(host.activity, "b"));
    }

    @Test
    public void completeChecksStoredSidsAndSumsTheRewards() throws Exception {
        host = TestHost.started(SIDS);
        final List<String> completedTrackIds = Collections.synchronizedList(new ArrayList<String>());
        // Collects the track ids the check reports as completed.
        R1AdServer.getInstance(host.activity).setCheckCompletion(trackIds -> completedTrackIds.addAll(trackIds));
        R1WebView page = webViewIn(openOffer("track-1").get());
        click(page, "a", "b", "c", "d", "e", "f");
        // A single complete call checks all six stored sids in one /check request, each sent as a
        // sid= query parameter.
        call(page, "complete", "9", "{\"sid\":\"a\"}");

        // 15 is a's 5 plus b's 10; the pending, rejected, expired and unknown sids add nothing.
        host.waitForEvent("reward 15");
        String check = host.asked("/check").get(0).path;
        for (String sid : new String[]{"a", "b", "c", "d", "e", "f"}) {
            assertTrue(check, check.contains("sid=" + sid));
        }
        TestHost.waitFor("completed track ids", () -> !completedTrackIds.isEmpty());
        assertEquals(Arrays.asList("track-1"), completedTrackIds);
        // Completed, rejected, expired and unknown sids are gone; the pending one stays.
        assertEquals(new HashSet<>(Arrays.asList("c")), storedSids());
        assertEquals(Arrays.asList("reward 15"), host.notifier.events);
    }

    @Test
    public void leavingTheScreenChecksStoredSids() throws Exception {
        host = TestHost.started(SIDS);
        ActivityController<R1Publisher> offer = openOffer(null);
        click(webViewIn(offer.get()), "a");
        // Calling finish then pause is the leaving path. It reports "closed" and checks a, paying
        // 5 and leaving no stored sids.
        offer.get().finish();
        offer.pause();
        host.waitForEvent("reward 5");
        assertTrue(host.notifier.events.contains("closed"));
        assertEquals(new HashSet<String>(), storedSids());
    }

    @Test
    public void leavingKeepsAStoredSidThatALaterCompletionCallsPending() throws Exception {
        host = TestHost.started(SIDS);
        ActivityController<R1Publisher> offer = openOffer(null);
        R1WebView page = webViewIn(offer.get());
        // These complete calls come before the clicks. After leaving, only a's 5 is paid, and c
        // stays stored because it is still pending.
        call(page, "complete", "1", "{\"sid\":\"a\",\"status\":\"completed\",\"reward\":5}");
        call(page, "complete", "2", "{\"sid\":\"c\",\"status\":\"pending\"}");
        click(page, "a", "c");
        offer.get().finish();
        offer.pause();
        host.waitForEvent("reward 5");
        assertEquals(new HashSet<>(Arrays.asList("c")), storedSids());
    }

    @Test
    public void checkCompletionsChecksSidsOnlyWhileTheScreenWasNotLeft() throws Exception {
        host = TestHost.started(SIDS);
        final List<List<String>> delivered = Collections.synchronizedList(new ArrayList<List<String>>());
        R1AdServer server = R1AdServer.getInstance(host.activity);
        server.setCheckCompletion(trackIds -> delivered.add(new ArrayList<>(trackIds)));

        // No screen entered: the completed track ids go to the listener and are cleared, unchecked.
        Context context = host.activity;
        // Both ids go straight into the cache, without any screen or click.
        R1EngageCache.getInstance().storeCompletedTrackId(context, "t1");
        R1EngageCache.getInstance().storeCompletedTrackId(context, "t2");
        server.checkCompletions(host.activity);
        assertEquals(new HashSet<>(Arrays.asList("t1", "t2")), new HashSet<>(delivered.get(0)));
        assertTrue(R1EngageCache.getInstance().getCompletedKeyMap(context).isEmpty());

        // Entered and not left: the stored sids are checked, once, as the flag goes down.
        click(webViewIn(openOffer(null).get()), "c");
        server.checkCompletions(host.activity);
        host.waitForAsked("/check", 1);
        // The second checkCompletions runs after the first check has finished and makes no new
        // ask, so the count stays at 1.
        TestHost.waitForChecks();
        server.checkCompletions(host.activity);
        TestHost.waitForChecks();
        assertEquals(1, host.asked("/check").size());

        // Calling through R1Engage instead leads to a second /check ask.
        R1Engage.getInstance(host.activity).checkCompletions(host.activity);
        host.waitForAsked("/check", 2);
    }

    @Test
    public void cachedListsAnswerTheLastListOfTheirFormat() throws Exception {
        host = TestHost.started(SIDS);
        R1WebView page = webViewIn(openOffer(null).get());
        // Before any list has been fetched, every cached check answers an empty object as the
        // call's return value.
        assertEquals("R1InternalSocialBridge.nativeCallComplete(3, {});", call(page, "checkCachedInterstitial", "3", null));

        Bundle ids = new Bundle();
        ids.putString("engage", "t");
        // Fetching the interstitial list caches it; afterwards only that format answers its
        // offerCount under info.
        R1AdServer.getInstance(host.activity).showInterstitial(ids);
        host.waitForStartedActivity();
        assertEquals("R1InternalSocialBridge.nativeCallComplete(4, {\"info\":{\"offerCount\":1}});",
                call(page, "checkCachedInterstitial", "4", null));
        assertEquals("R1InternalSocialBridge.nativeCallComplete(5, {});", call(page, "checkCachedBanner", "5", null));
        assertEquals("R1InternalSocialBridge.nativeCallComplete(6, {});", call(page, "checkCachedOfferwall", "6", null));
        assertEquals("R1InternalSocialBridge.nativeCallComplete(7, {});", call(page, "checkCachedVideo", "7", null));
    }
}
