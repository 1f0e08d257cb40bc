/*
 * Applies the shared adapter waterfall contract to the "admob" network, whose banners are expected
 * to be `AdView` instances.
 */
package com.valdedex.engage.mediation.adapters.Admob;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.valdedex.engage.mediation.AdapterWaterfallContract;

public class AdmobAdapterTest extends AdapterWaterfallContract {

    @Override
    protected String network() {
        return "admob";
    }

    @Override
    protected Class<? extends View> bannerViewClass() {
        return AdView.class;
    }
}
