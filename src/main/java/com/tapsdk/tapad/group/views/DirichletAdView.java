package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an ad's view for the app, recording its format and network.
 */
public final class DirichletAdView extends FrameLayout {

    private String format = "";
    private int networkType;

    public DirichletAdView(Context context) {
        super(context);
    }

    /** Puts the ad's view in, in place of any earlier content. */
    public void setAdContent(View content, String format, int networkType) {
        removeAllViews();
        this.format = format == null ? "" : format;
        this.networkType = networkType;
        if (content != null) {
            addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public String getFormat() {
        return format;
    }

    public int getNetworkType() {
        return networkType;
    }

    /** Takes the content out and leaves the view's parent. */
    public void destroy() {
        removeAllViews();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
