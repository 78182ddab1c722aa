package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The provider's views, by what a touch on them means: a click, a creative click or a direct
 * download. A null list is kept as null.
 */
public final class ProviderInteractionViews {

    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final List<View> directDownloadViews;

    public ProviderInteractionViews(List<View> clickViews, List<View> creativeViews, List<View> directDownloadViews) {
        this.clickViews = copy(clickViews);
        this.creativeViews = copy(creativeViews);
        this.directDownloadViews = copy(directDownloadViews);
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public List<View> getDirectDownloadViews() {
        return directDownloadViews;
    }

    /** Every non-null view once, in click, creative, direct-download order. */
    public List<View> allViews() {
        List<View> all = new ArrayList<>();
        for (List<View> views : Arrays.asList(clickViews, creativeViews, directDownloadViews)) {
            if (views == null) continue;
            for (View view : views) {
                if (view != null && !all.contains(view)) all.add(view);
            }
        }
        return Collections.unmodifiableList(all);
    }

    private static List<View> copy(List<View> views) {
        return views == null ? null : Collections.unmodifiableList(new ArrayList<>(views));
    }
}
