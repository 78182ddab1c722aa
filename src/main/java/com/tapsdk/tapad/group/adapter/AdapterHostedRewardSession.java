package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

/**
 * A rewarded ad that the network shows on its own surface.
 */
public interface AdapterHostedRewardSession extends AdapterRewardSession {
    void show(Activity activity);
}
