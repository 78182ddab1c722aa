package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.ViewGroup;

/**
 * Where the core expects the provider's attribution (its logo and "ad" mark) on a surface.
 */
public final class ProviderAttributionSlots {

    public final ViewGroup logoSlot;

    public ProviderAttributionSlots(ViewGroup logoSlot) {
        this.logoSlot = logoSlot;
    }
}
