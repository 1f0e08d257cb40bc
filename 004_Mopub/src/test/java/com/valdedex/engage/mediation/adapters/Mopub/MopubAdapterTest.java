/*
 * Applies the shared adapter waterfall contract to the "mopub" network, whose banners are expected
 * to be `MoPubView` instances.
 */
package com.valdedex.engage.mediation.adapters.Mopub;

import android.view.View;

import com.mopub.mobileads.MoPubView;
import com.valdedex.engage.mediation.AdapterWaterfallContract;

public class MopubAdapterTest extends AdapterWaterfallContract {

    @Override
    protected String network() {
        return "mopub";
    }

    @Override
    protected Class<? extends View> bannerViewClass() {
        return MoPubView.class;
    }
}
