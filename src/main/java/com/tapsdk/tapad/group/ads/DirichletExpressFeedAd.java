package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.ads.feed.FeedOption;

/**
 * A loaded express ad that the network renders to a view.
 */
public final class DirichletExpressFeedAd extends LoadedAd<MediationExpressFeedSession> {

    public interface ExpressRenderListener {
        /** The rendered ad, wrapped for the app. */
        void onRenderSuccess(View view);

        void onRenderFail(View view, DirichletExpressFeedAd ad, int code, String message);

        void onAdShow(View view);

        void onAdClicked(View view);

        void onAdClosed(View view);
    }

    private DirichletExpressFeedAd(MediationExpressFeedSession candidate) {
        super(candidate);
    }

    /** Wraps a network's express session that won the load for the request. */
    public static DirichletExpressFeedAd create(AdapterExpressFeedSession session, String requestId,
                                                AdNetworkType network) {
        MediationExpressFeedSession candidate = new MediationExpressFeedSession(session);
        candidate.won(requestId, network);
        return new DirichletExpressFeedAd(candidate);
    }

    public void setExpressRenderListener(ExpressRenderListener listener) {
        candidate.setExpressRenderListener(listener);
    }

    public void render(FeedOption options) {
        candidate.render(options);
    }

    public void render(Activity activity, FeedOption options) {
        candidate.render(activity, options);
    }
}
