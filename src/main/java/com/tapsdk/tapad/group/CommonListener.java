package com.tapsdk.tapad.group;

/**
 * What every ad listener hears when the ad can't be had.
 */
public interface CommonListener {
    void onError(int code, String message);
}
