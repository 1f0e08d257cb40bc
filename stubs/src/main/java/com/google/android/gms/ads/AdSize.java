package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad SDK (an ad network): the banner sizes that the adapters ask for.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
