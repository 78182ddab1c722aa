/*
 * Describes where an adapter binds a fullscreen ad that the core renders, and is built only
 * through the two static factories. The constructor copies each view list, drops null entries and
 * turns a null list into an empty one. It wraps each copy as unmodifiable, so later changes to the
 * caller's lists do not reach the binding. release clears the click listener of every held view,
 * and calls after the first do nothing.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Where a network binds a core-rendered fullscreen ad: the surface root, the view to draw into,
 * the views a touch on means a click, a creative click or a download, and the attribution slots.
 * Release takes back the click listeners the network set.
 */
public final class AdapterNativeFullscreenBinding {

    public final FrameLayout root;
    public final ViewGroup attachedView;
    public final List<View> clickViews;
    public final List<View> creativeViews;
    public final List<View> directDownloadViews;
    public final ProviderAttributionSlots slots;
    /**
     * Set by the first release call, so the listeners are cleared once only.
     */
    private boolean released;

    private AdapterNativeFullscreenBinding(FrameLayout root, ViewGroup attachedView, List<View> clickViews,
                                           List<View> creativeViews, List<View> directDownloadViews,
                                           ProviderAttributionSlots slots) {
        this.root = root;
        this.attachedView = attachedView;
        this.clickViews = copy(clickViews);
        this.creativeViews = copy(creativeViews);
        this.directDownloadViews = copy(directDownloadViews);
        this.slots = slots;
    }

    /**
     * Short form for ads with click views only; the creative and download lists become empty.
     */
    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(
            FrameLayout root, ViewGroup attachedView, List<View> clickViews, ProviderAttributionSlots slots) {
        return new AdapterNativeFullscreenBinding(root, attachedView, clickViews, null, null, slots);
    }

    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(
            FrameLayout root, ViewGroup attachedView, List<View> clickViews, List<View> creativeViews,
            List<View> directDownloadViews, ProviderAttributionSlots slots) {
        return new AdapterNativeFullscreenBinding(root, attachedView, clickViews, creativeViews,
                directDownloadViews, slots);
    }

    /**
     * Sets the listener of each held view to null, whoever set it, because the binding does not
     * record which listeners came from the network.
     */
    public void release() {
        if (released) return;
        released = true;
        for (List<View> views : Arrays.asList(clickViews, creativeViews, directDownloadViews)) {
            for (View view : views) {
                view.setOnClickListener(null);
            }
        }
    }

    /**
     * Example: a list of [a, null, b] yields an unmodifiable [a, b], and null yields an empty
     * list.
     */
    private static List<View> copy(List<View> views) {
        if (views == null) return Collections.emptyList();
        List<View> copy = new ArrayList<>();
        for (View view : views) {
            if (view != null) copy.add(view);
        }
        return Collections.unmodifiableList(copy);
    }
}
