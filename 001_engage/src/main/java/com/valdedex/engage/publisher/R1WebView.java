package com.valdedex.engage.publisher;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The web view of the ad pages, held in its own FrameLayout. It tells the page of the back key
 * and of connectivity changes while the page has asked for them.
 */
public class R1WebView extends WebView {

    private final FrameLayout layout;
    private volatile boolean firstPageLoaded;
    private volatile boolean backCallback;
    private BroadcastReceiver connectionReceiver;
    private int requestWidth;
    private int requestHeight;

    public R1WebView(Context context) {
        super(context);
        layout = new FrameLayout(context);
        layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (getContext() instanceof R1Publisher) {
                    ((R1Publisher) getContext()).showProgress();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                firstPageLoaded = true;
                if (getContext() instanceof R1Publisher) {
                    ((R1Publisher) getContext()).hideProgress();
                }
            }
        });
    }

    /**
     * Turns JavaScript on and registers the object under the name; call it before a page loads.
     * The prefix named the prompt-based fallback of Android 2.3, which no supported version needs.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void fixWebViewJSInterface(Object jsInterface, String name, String prefix) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(jsInterface, name);
    }

    /** The layout that holds this web view; add it in place of the web view. */
    public FrameLayout getLayout() {
        return layout;
    }

    public boolean isFirstPageLoaded() {
        return firstPageLoaded;
    }

    public void registerBackCallback() {
        backCallback = true;
    }

    public void unregisterBackCallback() {
        backCallback = false;
    }

    public boolean isBackCallback() {
        return backCallback;
    }

    public void pressedBackKey() {
        evaluateJavascript("R1InternalSocialBridge.backPressed();", null);
    }

    /**
     * Tells the page of each connectivity change from now on, and with tellNow the current state
     * at once.
     */
    public synchronized void registerConnectionCallback(boolean tellNow) {
        if (connectionReceiver == null) {
            connectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    tellConnection();
                }
            };
            getContext().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (tellNow) {
            tellConnection();
        }
    }

    public synchronized void unregisterConnectionCallback() {
        if (connectionReceiver != null) {
            getContext().unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    private void tellConnection() {
        final boolean connected = R1Utils.checkInternetConnection(getContext());
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("R1InternalSocialBridge.connectionChanged(" + connected + ");", null);
            }
        });
    }

    void setRequestSize(int width, int height) {
        requestWidth = width;
        requestHeight = height;
    }

    public int getRequestWidth() {
        return requestWidth;
    }

    public int getRequestHeight() {
        return requestHeight;
    }
}
