package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad SDK (an ad network): a request carries nothing here.
 */
public final class AdRequest {

    /** Answer of a load that had no ad unit id (or, for a banner, no size). */
    static final int ERROR_CODE_NOT_SET_UP = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
