package com.tapsdk.tapad.group.adapter;

import org.json.JSONObject;

/**
 * One ad that a network loaded, whatever its format.
 */
public interface AdapterSession {
    /** Where the ad's events go; null stops them. */
    void setEventSink(AdapterEventSink sink);

    /**
     * The creative as the network describes it: "kind" (template, video or web), "title",
     * "video_url", "duration_ms", and for rewards "reward_amount" and "reward_name".
     */
    JSONObject getCreative();

    /** The network's own id for this ad. */
    String getAdnTrackId();

    /** The network's bid for this ad, in cents per thousand. */
    long getPrice();

    boolean isValid();

    void notifyWin(long secondPrice, long originalPrice, String winner);

    void notifyLoss(long firstPrice, String reason, String winner);

    void destroy();
}
