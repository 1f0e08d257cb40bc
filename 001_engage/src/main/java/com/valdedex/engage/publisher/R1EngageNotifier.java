package com.valdedex.engage.publisher;

/**
 * The publisher's listener for ad events.
 */
public interface R1EngageNotifier {

    /** A completed offer brought this reward. */
    void didReceiveNewReward(int rewards);

    /** The load ended: 0 offers, 1 no offers, 2 load error. */
    void didLoaded(int code);

    /** The ad was closed. */
    void didClosed();
}
