/*
 * Tests R1Publisher, the full-screen activity that hosts an R1WebView. It covers loading the URL
 * from the intent, keeping it across recreation, finishing without one, behaviour with no
 * connection, the back key, and bridge calls. Screens are opened through TestHost.openPublisher,
 * usually with an intent from adIntent. Bridge calls go through TestHost.call, and their answers
 * come back as R1InternalSocialBridge scripts that the web view evaluates. setUp starts the host
 * with NO_RULES.
 */
package com.valdedex.engage.publisher;

import static com.valdedex.engage.TestHost.call;
import static com.valdedex.engage.TestHost.webViewIn;
import static com.valdedex.engage.mediation.MediationTest.answerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.valdedex.engage.TestHost;
import com.valdedex.utils.R1PrefStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PublisherTest {

    private TestHost host;
    /**
     * The interstitial page URL that most tests load.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        host = TestHost.started(TestHost.NO_RULES);
        url = R1Defines.R1_ENGAGE_STATIC_SERVER + R1Defines.getVersionString() + R1Defines.INTERSTITIAL_PAGE;
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Fills the three extras the screen reads: page URL, ad type 1 and a fixed track id. A null
     * url still puts the key in with a null value.
     */
    private Intent adIntent(String url) {
        Intent intent = new Intent(host.activity, R1Publisher.class);
        intent.putExtra(R1EngageAdapter.R1ENGAGE_PARAMETERS, url);
        intent.putExtra(R1EngageAdapter.R1ENGAGE_AD_TYPE, 1);
        intent.putExtra(R1EngageAdapter.R1Engage_TRACK_ID, "track-1");
        return intent;
    }

    private static ProgressBar spinnerOf(R1Publisher publisher) {
        // The spinner is the second child of the content view's first child, so this depends on
        // the screen's view order.
        View root = ((android.view.ViewGroup) publisher.findViewById(android.R.id.content)).getChildAt(0);
        return (ProgressBar) ((android.view.ViewGroup) root).getChildAt(1);
    }

    @Test
    public void opensFullScreenAndLoadsThePageWithTheBridge() {
        R1Publisher publisher = TestHost.openPublisher(adIntent(url)).get();
        assertTrue((publisher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        R1WebView webView = webViewIn(publisher);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(TestHost.bridgeOf(webView));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        ProgressBar spinner = spinnerOf(publisher);
        // The client callbacks are driven by hand. onPageStarted shows the spinner and leaves
        // isFirstPageLoaded false; onPageFinished hides the spinner and sets the flag.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertFalse(webView.isFirstPageLoaded());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(webView.isFirstPageLoaded());
    }

    @Test
    public void aRecreatedScreenGetsItsPageBack() {
        ActivityController<R1Publisher> screen = TestHost.openPublisher(adIntent(url));
        // Pushing a history entry gives the web view a current URL, which the recreated screen's
        // web view must report again.
        shadowOf(webViewIn(screen.get())).pushEntryToHistory(url);
        screen.recreate();
        assertEquals(url, webViewIn(screen.get()).getUrl());
    }

    @Test
    public void closesWithoutAPage() {
        // Both an intent with no parameters extra and one whose extra is null make the screen
        // finish at once.
        assertTrue(TestHost.openPublisher(new Intent(host.activity, R1Publisher.class)).get().isFinishing());
        assertTrue(TestHost.openPublisher(adIntent(null)).get().isFinishing());
    }

    @Test
    public void withoutConnectionItsDialogClosesTheScreenBeforeAFirstPage() {
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the no-connection case: nothing is loaded and a dialog shows
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        R1Publisher publisher = TestHost.openPublisher(adIntent(url)).get();
        assertEquals(null, shadowOf(webViewIn(publisher)).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(publisher.isFinishing());
        // The screen only finishes after the positive button is clicked and the main looper has
        // run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(publisher.isFinishing());
    }

    @Test
    public void backKeyGoesToThePageWhileItIsRegistered() {
        R1Publisher publisher = TestHost.openPublisher(adIntent(url)).get();
        R1WebView webView = webViewIn(publisher);
        // While the callback is registered, back is handed to the page as backPressed() and the
        // screen stays open. After unregistering, back finishes the screen.
        call(webView, "registerBackCallback", "1", null);
        pressBack(publisher);
        assertEquals("R1InternalSocialBridge.backPressed();", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(publisher.isFinishing());

        call(webView, "unregisterBackCallback", "2", null);
        pressBack(publisher);
        assertTrue(publisher.isFinishing());
    }

    private static void pressBack(R1Publisher publisher) {
        // Sends key down then key up, as a real key press does.
        publisher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        publisher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void bridgeCallsAnswerThroughNativeCallComplete() throws Exception {
        // A tag set before the screen opens shows up under tags in the profile and in the
        // segmentation data.
        R1PrefStorage.getInstance().getTagKeyMap().put("level", "5");
        R1Publisher publisher = TestHost.openPublisher(adIntent(url)).get();
        R1WebView webView = webViewIn(publisher);

        String profileScript = call(webView, "getProfile", "1", null);
        assertTrue(profileScript, profileScript.startsWith("R1InternalSocialBridge.nativeCallComplete(1, {"));
        JSONObject profile = answerOf(profileScript);
        assertEquals("Android", profile.getString("osName"));
        assertEquals("5", profile.getJSONObject("tags").getString("level"));
        // A full-screen page profile carries no banner size.
        assertFalse(profile.has("width"));

        // The argument is a JSON string. The answer lists tag keys under tags and repeats each
        // tag's value at the top level.
        JSONObject segmentation = answerOf(call(webView, "getSegmentationData", "\"seg\"", null));
        assertEquals("[\"level\"]", segmentation.getJSONArray("tags").toString());
        assertEquals("5", segmentation.getString("level"));

        call(webView, "alert", "7", "{\"message\":\"Leave?\",\"buttons\":[\"Yes\",\"No\"]}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(alert).getMessage().toString());
        // The neutral button carries the second label. Its text is answered to the page under the
        // alert's call id, 7.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("R1InternalSocialBridge.nativeCallComplete(7, \"No\");", shadowOf(webView).getLastEvaluatedJavascript());

        call(webView, "registerConnectionCallback", "8", null);
        // With the connection callback registered, a connectivity broadcast makes the page hear
        // connectionChanged(true).
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("R1InternalSocialBridge.connectionChanged(true);", shadowOf(webView).getLastEvaluatedJavascript());
        call(webView, "unregisterConnectionCallback", "9", null);
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The last script is the unregister call's own empty answer, so the second broadcast
        // reached the page with nothing.
        assertEquals("R1InternalSocialBridge.nativeCallComplete(9, {});", shadowOf(webView).getLastEvaluatedJavascript());

        call(webView, "close", "10", null);
        assertTrue(publisher.isFinishing());
    }
}
