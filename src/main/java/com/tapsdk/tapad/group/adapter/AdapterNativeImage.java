/*
 * Immutable image of a native feed ad: its URL plus the width and height the network reports.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterNativeImage {
    private final String url;
    private final int width;
    private final int height;

    public AdapterNativeImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() { return url; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
