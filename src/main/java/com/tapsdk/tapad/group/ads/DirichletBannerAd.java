/*
 * Turns a DirichletExpressFeedAd into a banner. render creates the banner, installs a render
 * listener on the ad and starts rendering, and the banner reaches the caller only through the
 * callback. On success the rendered view is stored for getBannerView. On failure the ad is
 * destroyed before the callback runs. Show, click and close events go to whatever interaction
 * listener is set when they arrive.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.ads.feed.FeedOption;

import java.util.Map;

/**
 * A banner: an express ad rendered to a view that the app puts in its layout.
 */
public final class DirichletBannerAd {

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    /** Told once whether the banner rendered. */
    public interface RenderCallback {
        void onRendered(DirichletBannerAd banner);

        void onFailed(int code, String message);
    }

    private final DirichletExpressFeedAd ad;
    private View bannerView;
    private BannerInteractionListener listener;

    private DirichletBannerAd(DirichletExpressFeedAd ad) {
        this.ad = ad;
    }

    /** Renders the express ad as a banner and reports whether it rendered. */
    public static void render(DirichletExpressFeedAd ad, FeedOption options, RenderCallback callback) {
        // Created before rendering so the listener can store the view in it; on failure the caller
        // never receives it.
        DirichletBannerAd banner = new DirichletBannerAd(ad);
        ad.setExpressRenderListener(new DirichletExpressFeedAd.ExpressRenderListener() {
            @Override public void onRenderSuccess(View view) {
                banner.bannerView = view;
                callback.onRendered(banner);
            }

            @Override public void onRenderFail(View view, DirichletExpressFeedAd failed, int code, String message) {
                // Destroys the ad before reporting, so the ad passed to render is finished once
                // rendering fails.
                failed.destroy();
                callback.onFailed(code, message);
            }

            @Override public void onAdShow(View view) {
                // Events that arrive before setBannerInteractionListener is called are dropped.
                if (banner.listener != null) banner.listener.onAdShow();
            }

            @Override public void onAdClicked(View view) {
                if (banner.listener != null) banner.listener.onAdClick();
            }

            @Override public void onAdClosed(View view) {
                if (banner.listener != null) banner.listener.onAdClose();
            }
        });
        // Rendering starts only after the listener is set, because the render result and later
        // events arrive through that listener.
        ad.render(options);
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
        this.listener = listener;
    }

    /** The rendered banner, to add to the app's layout. */
    public View getBannerView() {
        // Null until rendering succeeds.
        return bannerView;
    }

    public boolean isValid() {
        return ad.isValid();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void destroy() {
        ad.destroy();
    }
}
