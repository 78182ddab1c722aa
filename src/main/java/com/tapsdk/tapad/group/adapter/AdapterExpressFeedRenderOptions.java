package com.tapsdk.tapad.group.adapter;

/**
 * How a network renders an express ad: its size in pixels (-1 fills the width, -2 wraps) and
 * whether its video plays by itself.
 */
public final class AdapterExpressFeedRenderOptions {
    public final int width;
    public final int height;
    public final boolean autoPlay;

    public AdapterExpressFeedRenderOptions(int width, int height, boolean autoPlay) {
        this.width = width;
        this.height = height;
        this.autoPlay = autoPlay;
    }
}
