package com.tapsdk.tapad.group.ads;

/**
 * A loaded ad as the mediation sees it: its track id, its prices in the auction, and the notices
 * the network gets about the auction's outcome.
 */
public abstract class DirichletAd {

    public abstract String getTrackId();

    /** The winning price, sent to a losing network. */
    public abstract long schedulerFirstPrice();

    /** The price a winner pays: the best other price, or its own when there was none. */
    public abstract long schedulerSecondPrice();

    /** The network's own bid. */
    public abstract long schedulerOriginalPrice();

    public abstract void innerWin(long secondPrice, long originalPrice, String winner);

    public abstract void innerLoss(long firstPrice, String reason, String winner);

    public abstract void destroy();
}
