package com.tapsdk.tapad.group.adapter;

import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.util.Collections;
import java.util.List;

/**
 * The app's layout of a native feed ad: the container, the views a touch on means a click or a
 * creative click, where the network's logo goes, and whether a download asks for confirmation
 * first (in the SDK's window, or in the app's own).
 */
public final class AdapterNativeFeedBinding {
    public final DirichletAdNativeContainer container;
    public final List<View> clickViews;
    public final List<View> creativeViews;
    public final FrameLayout.LayoutParams logoLayoutParams;
    public final boolean doubleWindow;
    public final boolean selfDoubleWindow;

    public AdapterNativeFeedBinding(DirichletAdNativeContainer container, List<View> clickViews,
                                    List<View> creativeViews, FrameLayout.LayoutParams logoLayoutParams,
                                    boolean doubleWindow, boolean selfDoubleWindow) {
        this.container = container;
        this.clickViews = clickViews == null ? Collections.<View>emptyList() : clickViews;
        this.creativeViews = creativeViews == null ? Collections.<View>emptyList() : creativeViews;
        this.logoLayoutParams = logoLayoutParams;
        this.doubleWindow = doubleWindow;
        this.selfDoubleWindow = selfDoubleWindow;
    }
}
