/*
 * Each provider callback becomes a numbered ProviderEvent and reaches the core's sink only when
 * one is bound and canRelayProviderEvent agrees; otherwise the event is dropped.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderEvent;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;

/**
 * The event sink of a core-rendered provider session: it turns the provider's events into
 * provider events for the core, while a sink is bound and the relay may relay.
 */
abstract class NativeProviderEventRelay implements AdapterEventSink {

    /**
     * Volatile so a bind or clear is seen by whichever thread delivers provider callbacks.
     */
    private volatile ProviderEventSink sink;

    protected void bindProviderEventSink(ProviderEventSink sink) {
        this.sink = sink;
    }

    public void clearProviderEventSink() {
        sink = null;
    }

    public abstract boolean canRelayProviderEvent();

    private void relay(ProviderEvent event) {
        // Read once, so a clear racing with this call cannot null the sink between the check and
        // accept.
        ProviderEventSink target = sink;
        if (target != null && canRelayProviderEvent()) {
            target.accept(event);
        }
    }

    @Override public void onShow(View view) { relay(ProviderEvent.of(3, view)); }

    @Override public void onClick(View view) { relay(ProviderEvent.of(4, view)); }

    /**
     * A creative click relays the same event code as a plain click.
     */
    @Override public void onCreativeClick(View view) { relay(ProviderEvent.of(4, view)); }

    @Override public void onClose() { relay(ProviderEvent.simple(5)); }

    @Override public void onVideoStart() { relay(ProviderEvent.simple(6)); }

    /**
     * The duration is not passed on.
     */
    @Override public void onVideoComplete(long duration) { relay(ProviderEvent.simple(7)); }

    @Override public void onRenderFailure(View view, int errorCode, String errorMessage) {
        relay(ProviderEvent.failed(2, errorCode, errorMessage));
    }
}
