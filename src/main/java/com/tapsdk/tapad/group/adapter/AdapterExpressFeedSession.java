package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

/**
 * An express ad that the network renders to a view; the result comes through the event sink.
 */
public interface AdapterExpressFeedSession extends AdapterSession {
    void render(AdapterExpressFeedRenderOptions options);

    void render(Activity activity, AdapterExpressFeedRenderOptions options);
}
