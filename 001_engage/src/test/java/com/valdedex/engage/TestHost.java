package com.valdedex.engage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.RequestQueue;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.engage.mediation.R1AdProxy;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.R1AndroidNativeInterface;
import com.valdedex.engage.publisher.R1Defines;
import com.valdedex.engage.publisher.R1Engage;
import com.valdedex.engage.publisher.R1EngageNotifier;
import com.valdedex.engage.publisher.R1ProfileInfo;
import com.valdedex.engage.publisher.R1Publisher;
import com.valdedex.engage.publisher.R1TransactionManager;
import com.valdedex.engage.publisher.R1WebView;
import com.valdedex.engage.publisher.storage.R1AdListStorage;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;
import com.valdedex.engage.stubs.AdServerStub;
import com.valdedex.engage.unity.R1NativeAdPlugin;
import com.valdedex.utils.R1PrefStorage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host side of the tests: the ad server stand-in, a publisher activity with a frame, fresh
 * SDK singletons for each test, and waits that run the main looper.
 */
public final class TestHost {

    public static final String NO_RULES = "{\"mediation\":{}}";

    public final AdServerStub server;
    public final Activity activity;
    public final FrameLayout frame;
    public final Notifier notifier = new Notifier();

    /** Records what the SDK tells the publisher, as "reward N", "loaded N" and "closed". */
    public static final class Notifier implements R1EngageNotifier {
        /**
         * Synchronized because waitForEvent reads the list on the test thread while reports may be
         * added from elsewhere.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void didReceiveNewReward(int rewards) {
            events.add("reward " + rewards);
        }

        @Override
        public void didLoaded(int code) {
            events.add("loaded " + code);
        }

        @Override
        public void didClosed() {
            events.add("closed");
        }
    }

    private TestHost(String data) throws Exception {
        // Resetting first means state left by an earlier test that never called close cannot reach
        // this one.
        reset();
        server = AdServerStub.start(0, data);
        R1Defines.R1_ENGAGE_SERVER = server.url();
        R1Defines.R1_ENGAGE_STATIC_SERVER = server.url() + "/sdk/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        activity.setContentView(frame);
    }

    /** A host with the ad server stand-in answering from the data; the SDK is not started. */
    public static TestHost withData(String data) throws Exception {
        return new TestHost(data);
    }

    /** A host whose publisher has started R1AdServer with the notifier set. */
    public static TestHost started(String data) throws Exception {
        TestHost host = new TestHost(data);
        R1AdServer.getInstance(host.activity).setR1EngageNotifier(host.notifier);
        return host;
    }

    public void close() throws Exception {
        server.stop();
        // The reset runs after the server stops, and it also stops the SDK's request queue and
        // executors so nothing keeps running into the next test.
        reset();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time. Each pass idles the main looper, then sleeps 10 ms so
        // that background threads, such as request workers, can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so on timeout the loop ends here.
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds runs whatever the satisfying callback posted in
        // turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server has been asked something whose path starts so, and returns those. */
    public List<AdServerStub.Asked> waitForAsked(final String pathPrefix, final int count) {
        // The count is a lower bound, so extra matching requests do not stall the wait; the
        // returned list holds all of them.
        waitFor(count + " x " + pathPrefix, () -> asked(pathPrefix).size() >= count);
        return asked(pathPrefix);
    }

    public List<AdServerStub.Asked> asked(String pathPrefix) {
        List<AdServerStub.Asked> found = new ArrayList<>();
        for (AdServerStub.Asked asked : server.asked()) {
            // This is a prefix match, so "/notify/impression/banner" also matches any longer path
            // that starts with it.
            if (asked.path.startsWith(pathPrefix)) {
                found.add(asked);
            }
        }
        return found;
    }

    /** Waits until no completion check of R1TransactionManager is running. */
    public static void waitForChecks() throws Exception {
        // futureTask is read by reflection. A null value counts as no check ever started, and a
        // Future that isDone counts as finished.
        Field task = R1TransactionManager.class.getDeclaredField("futureTask");
        task.setAccessible(true);
        R1TransactionManager manager = R1TransactionManager.getInstance();
        waitFor("completion checks", () -> {
            try {
                return task.get(manager) == null || ((Future<?>) task.get(manager)).isDone();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    public void waitForEvent(final String event) {
        waitFor("notifier: " + event, () -> notifier.events.contains(event));
    }

    /** The screen the SDK asked to open last, after the main looper has run. */
    public Intent waitForStartedActivity() {
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        // getNextStartedActivity consumes the intent it returns, so a second call would give the
        // next one or null.
        waitFor("a started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    public static ActivityController<R1Publisher> openPublisher(Intent intent) {
        return Robolectric.buildActivity(R1Publisher.class, intent).setup();
    }

    /** The first R1WebView in the view tree. */
    public static R1WebView webViewIn(View view) {
        // Searches depth-first in child order. It has to descend through view groups, because each
        // R1WebView sits inside its own FrameLayout.
        if (view instanceof R1WebView) {
            return (R1WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                R1WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static R1WebView webViewIn(Activity activity) {
        // Starting from the decor view finds a web view wherever the activity placed it.
        return webViewIn(activity.getWindow().getDecorView());
    }

    /** The page's side of the bridge registered on the web view. */
    public static R1AndroidNativeInterface bridgeOf(R1WebView webView) {
        return (R1AndroidNativeInterface) shadowOf(webView).getJavascriptInterface("R1AndroidNativeInterface");
    }

    /** Plays the page: calls the bridge from another thread, runs the main looper, and returns the script it answered. */
    public static String call(R1WebView webView, String callName, String callId, String params) {
        // The page's calls come on the web view's bridge thread, not the main one.
        final Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> bridgeOf(webView).execute("1", callName, callId, params));
        // An exception on the bridge thread would otherwise be lost. The handler captures it, and
        // join makes it visible before the test continues.
        bridge.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        bridge.start();
        try {
            bridge.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError("the bridge call " + callName + " threw", thrown[0]);
        }
        // Idling afterwards runs what the bridge posted to the main thread, such as the answering
        // script, before that script is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last evaluated script is returned; earlier ones from the same call are not.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static void reset() throws Exception {
        // The old request queue is stopped first so its threads cannot deliver responses into the
        // next test.
        R1AdServer server = (R1AdServer) get(R1AdServer.class, "sInstance");
        if (server != null) {
            Field queue = R1AdServer.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            if (queue.get(server) != null) {
                ((RequestQueue) queue.get(server)).stop();
            }
        }
        R1TransactionManager manager = R1TransactionManager.getInstance();
        // shutdownNow interrupts running tasks and drops queued ones before the manager instance
        // is replaced below.
        for (String name : new String[]{"executor", "checkCompletionExecutor"}) {
            Field field = R1TransactionManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((ExecutorService) field.get(manager)).shutdownNow();
        }
        // Closing the old helper releases its database connection, so the next getR1EngageDbHelper
        // opens a new one.
        R1EngageDbHelper db = (R1EngageDbHelper) get(R1EngageDbHelper.class, "instance");
        if (db != null) {
            db.close();
        }
        set(R1AdServer.class, "sInstance", null);
        set(R1AdProxy.class, "sInstance", null);
        set(R1Engage.class, "instance", new R1Engage());
        set(R1TransactionManager.class, "instance", new R1TransactionManager());
        set(R1ProfileInfo.class, "mInstance", null);
        set(R1EngageDbHelper.class, "instance", null);
        set(R1AdListStorage.class, "instance", null);
        set(R1Emitter.class, "instance", null);
        set(R1PrefStorage.class, "instance", null);
        set(R1NativeAdPlugin.class, "r1NativeAdPlugin", null);
        set(R1NativeAdPlugin.class, "bannerView", null);
    }

    /**
     * Both helpers work only on static fields, passing null as the instance, and reach private
     * fields through setAccessible.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
