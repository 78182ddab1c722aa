/*
 * Holds a video's autoplay policy: always, only on Wi-Fi, or never.
 */
package com.tapsdk.tapad.group.ads.feed;

public final class VideoOption {

    public enum AutoPlayPolicy {
        ALWAYS,
        WIFI,
        NEVER
    }

    public final AutoPlayPolicy autoPlayPolicy;

    public VideoOption(AutoPlayPolicy autoPlayPolicy) {
        this.autoPlayPolicy = autoPlayPolicy;
    }
}
