/*
 * Plain holder for an image creative's URL and its width and height.
 */
package com.tapsdk.tapad.group.ads.entities;

public final class ImageInfo {
    public String imageUrl;
    public int width;
    public int height;
}
