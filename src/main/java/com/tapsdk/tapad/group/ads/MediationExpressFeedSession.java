/*
 * Wraps an adapter express-feed session as a mediation candidate: render requests go down to the
 * adapter, and click, close, render and show callbacks come back. Each callback override runs the
 * base-class handling first. It then hands the event to the optional ExpressRenderListener through
 * dispatchCallback. On render success the adapter's view is detached from any parent and wrapped
 * in a DirichletAdView before the listener sees it. Callbacks that arrive before a listener is set
 * get only the base handling.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.ads.feed.VideoOption;
import com.tapsdk.tapad.group.views.DirichletAdView;

final class MediationExpressFeedSession extends AdapterAdCandidate<AdapterExpressFeedSession> {
    /**
     * Stays null until setExpressRenderListener is called, and each callback checks it before
     * dispatching.
     */
    private DirichletExpressFeedAd.ExpressRenderListener renderListener;

    public MediationExpressFeedSession(AdapterExpressFeedSession session) {
        super(session);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (renderListener != null) {
            dispatchCallback(() -> renderListener.onAdClicked(view));
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        if (renderListener != null) {
            // The listener receives null as the closed view.
            dispatchCallback(() -> renderListener.onAdClosed(null));
        }
    }

    @Override
    public void onRenderFailure(View view, int errorCode, String errorMessage) {
        super.onRenderFailure(view, errorCode, errorMessage);
        if (renderListener != null) {
            // The listener always sees code 200010, with a message joining the adn track id,
            // adapter code and adapter message, e.g. "t1,5,timeout".
            dispatchCallback(() -> renderListener.onRenderFail(
                    view,
                    (DirichletExpressFeedAd) getOuterAd(),
                    200010,
                    getAdnTrackId() + "," + errorCode + "," + errorMessage));
        }
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        super.onRenderSuccess(view, width, height);
        if (renderListener != null) {
            dispatchCallback(() -> {
                // Without a view or its context no container can be built, so the raw view is
                // passed through unchanged.
                if (view == null || view.getContext() == null) {
                    renderListener.onRenderSuccess(view);
                    return;
                }
                // The view is removed from its current parent before being handed to the new
                // container, since an Android view can belong to only one parent.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                DirichletAdView container = new DirichletAdView(view.getContext());
                container.setAdContent(view, "express_feed", androidNetworkType());
                renderListener.onRenderSuccess(container);
            });
        }
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        if (renderListener != null) {
            dispatchCallback(() -> renderListener.onAdShow(view));
        }
    }

    /**
     * Both render overloads convert the options the same way and differ only in whether an
     * activity is passed to the adapter.
     */
    public void render(FeedOption options) {
        getSession().render(toAdapterOptions(options));
    }

    public void render(Activity activity, FeedOption options) {
        getSession().render(activity, toAdapterOptions(options));
    }

    public void setExpressRenderListener(DirichletExpressFeedAd.ExpressRenderListener renderListener) {
        this.renderListener = renderListener;
    }

    private static AdapterExpressFeedRenderOptions toAdapterOptions(FeedOption options) {
        // Null options fall back to full width by wrapped height with autoplay on.
        int width = options == null ? ViewGroup.LayoutParams.MATCH_PARENT : options.expressWidth;
        int height = options == null ? ViewGroup.LayoutParams.WRAP_CONTENT : options.expressHeight;
        VideoOption videoOption = options == null ? null : options.videoOption;
        // Autoplay stays on unless a video option is present with a policy other than ALWAYS; for
        // example, options with a non-ALWAYS policy give false.
        boolean autoPlay = videoOption == null || videoOption.autoPlayPolicy == VideoOption.AutoPlayPolicy.ALWAYS;
        return new AdapterExpressFeedRenderOptions(width, height, autoPlay);
    }
}
