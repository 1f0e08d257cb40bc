package com.mopub.mobileads;

/**
 * Stand-in for MoPub's SDK (an ad network): why a load failed.
 */
public enum MoPubErrorCode {
    NO_AD_UNIT_ID
}
