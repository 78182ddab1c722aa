package com.tapsdk.tapad.group.ads.feed;

/**
 * How an express ad is rendered: its size in pixels (-1 fills the width, -2 wraps) and its video.
 */
public final class FeedOption {
    public final int expressWidth;
    public final int expressHeight;
    public final VideoOption videoOption;

    public FeedOption(int expressWidth, int expressHeight, VideoOption videoOption) {
        this.expressWidth = expressWidth;
        this.expressHeight = expressHeight;
        this.videoOption = videoOption;
    }
}
