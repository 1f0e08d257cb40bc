package com.valdedex.engage.publisher;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdedex.engage.mediation.mediationInteface.R1MediationCallback;

/**
 * A banner: the banner page in a web view of the requested size. Types 0 to 5 are preset sizes;
 * an adaptive size (setSize) is reported to the page as type 7.
 */
public class R1EngageBannerView extends FrameLayout {

    static final int TYPE_ADAPTIVE = 7;

    private static final int[][] PRESET_SIZES = {{300, 50}, {320, 50}, {300, 250}, {480, 50}, {728, 90}, {1024, 90}};

    private int type = 1;
    private int width = 320;
    private int height = 50;
    private String url;
    private Parameters parameters;

    public R1EngageBannerView(Activity activity) {
        super(activity);
        setLayoutParams(new FrameLayout.LayoutParams(toPixels(width), toPixels(height)));
    }

    /** A preset size; an unknown type gets 320x50. */
    public void setType(int type) {
        this.type = type;
        int[] size = type >= 0 && type < PRESET_SIZES.length ? PRESET_SIZES[type] : PRESET_SIZES[1];
        applySize(size[0], size[1]);
    }

    /** An adaptive size, in pixels. */
    public void setSize(int width, int height) {
        type = TYPE_ADAPTIVE;
        applySize(width, height);
    }

    private void applySize(int width, int height) {
        this.width = width;
        this.height = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = type == TYPE_ADAPTIVE ? width : toPixels(width);
        params.height = type == TYPE_ADAPTIVE ? height : toPixels(height);
        setLayoutParams(params);
    }

    private int toPixels(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The page URL is taken now; the track id when the ad loads. */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
        url = parameters.getUrl();
    }

    public void loadAd() {
        loadAd(parameters == null ? null : parameters.getTrackId());
    }

    public void loadAd(String trackId) {
        removeAllViews();
        R1WebView webView = new R1WebView(getContext());
        webView.setRequestSize(width, height);
        webView.fixWebViewJSInterface(new R1AndroidNativeInterface(R1MediationCallback.AD_TYPE_BANNER, webView, true, type, trackId),
                "R1AndroidNativeInterface", "_gbjsfix:");
        addView(webView.getLayout(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
    }
}
