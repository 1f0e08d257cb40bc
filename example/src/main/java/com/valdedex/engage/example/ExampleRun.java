/*
 * Runs the SDK twice over inside one Robolectric test, printing each step: first as a publisher
 * app using `R1AdServer`, then as a Unity game using `R1NativeAdPlugin`. An `AdServerStub` with
 * the shipped data answers the requests. Both server addresses in `R1Defines` are pointed at it
 * before any SDK call. Main-thread callbacks only run when the main looper is idled, so every wait
 * goes through `waitUntil`. The run ends by listing every request the server kept and stopping it.
 */
package com.valdedex.engage.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.R1AndroidNativeInterface;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1EngageAdapter;
import com.valdedex.engage.publisher.R1EngageNotifier;
import com.valdedex.engage.publisher.R1Publisher;
import com.valdedex.engage.publisher.R1WebView;
import com.valdedex.engage.stubs.AdServerStub;
import com.valdedex.engage.unity.R1NativeAdPlugin;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a publisher app, then a Unity game, hosting the SDK against the ad server stand-in and
 * its shipped data, with Robolectric as the Android host, and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Lets the example run without an IDE runner; the exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Polls up to 1000 rounds of 10 ms (about 10 s), idling the main looper each round so posted
     * callbacks run. It returns silently on timeout, after one last idle.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The one-slot array lets the lambda keep the intent it found; `getNextStartedActivity`
     * consumes it, so each call waits for a fresh one and can yield null on timeout.
     */
    private static Intent waitForScreen(Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port.
        AdServerStub server = AdServerStub.startWithShippedData(0);
        R1Defines.R1_ENGAGE_SERVER = server.url();
        // Static pages are served under "/sdk/" on the same server.
        R1Defines.R1_ENGAGE_STATIC_SERVER = server.url() + "/sdk/";
        System.out.println("== Ad server stand-in at " + server.url());

        System.out.println("== A publisher app");
        // `setup()` takes the activity through create, start and resume; the own `FrameLayout`
        // gives the banner a container.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        R1AdServer adServer = R1AdServer.getInstance(activity);
        adServer.setR1EngageNotifier(new R1EngageNotifier() {
            @Override
            public void didReceiveNewReward(int rewards) {
                System.out.println("notifier: didReceiveNewReward(" + rewards + ")");
            }

            @Override
            public void didLoaded(int code) {
                System.out.println("notifier: didLoaded(" + code + ")");
            }

            @Override
            public void didClosed() {
                System.out.println("notifier: didClosed()");
            }
        });
        // Waits until the banner waterfall holds more than one network, that is, until the
        // mediation answer has been taken in.
        waitUntil(() -> R1AdProxy.getInstance().getBannerOrderList().size() > 1);
        System.out.println("waterfalls: banner " + R1AdProxy.getInstance().getBannerOrderList()
                + ", interstitial " + R1AdProxy.getInstance().getInterstitialOrderList());

        // Maps each network key to its id: "admob" gets the banner unit and "engage" the track.
        Bundle ids = new Bundle();
        ids.putString("admob", "demo-banner-unit");
        ids.putString("engage", "demo-track");
        adServer.showBanner(frame, 1, ids);
        // Waits until the newest request kept is a "/notify" one, which the server answers with
        // {}.
        waitUntil(() -> !server.asked().isEmpty() && server.asked().get(server.asked().size() - 1).path.startsWith("/notify"));
        // The child's class shows which network's view ended up in the frame.
        System.out.println("the frame holds: " + frame.getChildAt(0).getClass().getName());

        adServer.showInterstitial(ids);
        Intent screen = waitForScreen(activity);
        System.out.println("the SDK opened " + screen.getComponent().getClassName() + " on "
                + screen.getStringExtra(R1EngageAdapter.R1ENGAGE_PARAMETERS));

        System.out.println("== A Unity game");
        R1NativeAdPlugin.setApplicationId(activity, "demo-app");
        R1NativeAdPlugin.setCallbackHandlerName("AdHandler");
        R1NativeAdPlugin.showBanner(1, 1);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plugin adds its banner to the activity's content, so the newest child is the banner.
        System.out.println("the game's content holds: " + content.getChildAt(content.getChildCount() - 1).getClass().getName());
        R1NativeAdPlugin.showInterstitial();
        // Builds and sets up `R1Publisher` from the intent the SDK started, so its page loads.
        ActivityController<R1Publisher> adScreen = Robolectric.buildActivity(R1Publisher.class, waitForScreen(activity)).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) adScreen.get().findViewById(android.R.id.content)).getChildAt(0);
        // Walks content, then its first child, then that child's first child, then its first child
        // to reach the page; this depends on `R1Publisher`'s view layout.
        R1WebView page = (R1WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        System.out.println("the SDK opened " + R1Publisher.class.getName() + " on " + shadowOf(page).getLastLoadedUrl());
        System.out.println("the page clicks the offer offer-100, and the user leaves the screen");
        ((R1AndroidNativeInterface) shadowOf(page).getJavascriptInterface("R1AndroidNativeInterface"))
                .execute("1", "click", "1", "{\"sid\":\"offer-100\"}");
        // Finishing and then pausing is how the user leaving is played out.
        adScreen.get().finish();
        adScreen.pause();
        // Only counts entries: it waits for at least two messages to reach Unity, then prints them
        // all.
        waitUntil(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).size() >= 2);
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("reached Unity: " + message.msg);
        }

        System.out.println("== What the ad server was sent");
        for (AdServerStub.Asked asked : server.asked()) {
            // Only the body length is printed, not its content.
            System.out.println(asked.path + " " + asked.body.length() + " bytes");
        }
        server.stop();
    }
}
