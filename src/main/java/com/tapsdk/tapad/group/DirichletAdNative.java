/*
 * Loads ads of every format through one waterfall. load turns away a null request, an
 * uninitialized SDK and an empty network list. Otherwise loadFrom walks
 * DirichletSdk.readyNetworks() in order, creates each network's loader and moves on when the
 * loader is missing or reports an error, until one network fills or the list runs out. A filled
 * session goes through the format's Delivery to the listener on the main thread, and every failure
 * reaches onError there as well. The auto-show methods hand off to this instance's
 * MediationAutoPoolShell.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.group.adapter.AdapterAdLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.List;
import java.util.UUID;

/**
 * Loads ads for the app. A load asks the ready networks in turn until one fills; listeners hear the
 * result on the main thread.
 */
public final class DirichletAdNative {

    public interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
    }

    public interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(DirichletSplashAd ad);
    }

    public interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(DirichletInterstitialAd ad);
    }

    public interface NativeFeedAdListener extends CommonListener {
        void onNativeFeedAdLoad(DirichletNativeFeedAd ad);
    }

    public interface ExpressFeedAdListener extends CommonListener {
        void onExpressFeedAdLoad(DirichletExpressFeedAd ad);
    }

    /** Hears of a banner once it has rendered. */
    public interface BannerAdListener extends CommonListener {
        void onBannerAdLoad(DirichletBannerAd ad);
    }

    /**
     * For the auto-show path, which reports the ad's show, click, close and reward verification
     * instead of handing over a loaded ad; errors come through the inherited onError.
     */
    public interface RewardVideoAutoAdListener extends CommonListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
    }

    public interface InterstitialAutoAdListener extends CommonListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    public interface SplashAutoAdListener extends CommonListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    public interface BannerAutoAdListener extends CommonListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    /**
     * Per-format step that picks which of the loader's methods starts the load. This lets the six
     * public load methods share one waterfall.
     */
    private interface LoadCall<S extends AdapterSession> {
        void load(AdapterAdLoader loader, AdapterAdLoader.Callback<S> callback);
    }

    /**
     * Per-format step that wraps a filled session into the public ad object and gives it to the
     * app's listener; loadFrom always posts it to the main thread.
     */
    private interface Delivery<S extends AdapterSession> {
        void deliver(S session, String requestId, AdNetworkType network);
    }

    /**
     * Passed to every adapter load call, and used for auto banners whose container is null.
     */
    private final Context context;
    private final MediationAutoPoolShell autoPool;

    DirichletAdNative(Context context) {
        this.context = context;
        // Each DirichletAdNative builds its own pool from its context and itself, so pools are not
        // shared between instances.
        this.autoPool = new MediationAutoPoolShell(context, this);
    }

    /** Shows a rewarded ad from this loader's pool, loading one when the pool has none ready. */
    public void showAutoRewardVideoAd(DirichletAdRequest request, Activity activity,
                                      RewardVideoAutoAdListener listener) {
        autoPool.showReward(request, activity, listener);
    }

    /** Fills the rewarded pool ahead of a show. */
    public void preloadAutoRewardVideoAd(DirichletAdRequest request) {
        autoPool.preloadReward(request);
    }

    public void showAutoInterstitialAd(DirichletAdRequest request, Activity activity,
                                       InterstitialAutoAdListener listener) {
        autoPool.showInterstitial(request, activity, listener);
    }

    public void showAutoSplashAd(DirichletAdRequest request, ViewGroup container, SplashAutoAdListener listener) {
        autoPool.showSplash(request, container, listener);
    }

    /** Shows banners in the container, refreshing them, until the container leaves the window. */
    public void showAutoBannerAd(DirichletAdRequest request, ViewGroup container, BannerAutoAdListener listener) {
        // A null container falls back to this loader's context; otherwise the container's own
        // context is used.
        autoPool.showBanner(request, container == null ? context : container.getContext(), container, listener);
    }

    public void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener) {
        // The explicit type argument makes the LoadCall's callback and the Delivery agree on
        // AdapterRewardSession; the other load methods do the same for their own session types.
        this.<AdapterRewardSession>load(request, listener, (loader, callback) -> loader.loadReward(context, request, callback),
                (session, requestId, network) ->
                        listener.onRewardVideoAdLoad(DirichletRewardVideoAd.create(session, requestId, network)));
    }

    public void loadSplashAd(DirichletAdRequest request, SplashAdListener listener) {
        this.<AdapterSplashSession>load(request, listener, (loader, callback) -> loader.loadSplash(context, request, callback),
                (session, requestId, network) ->
                        listener.onSplashAdLoad(DirichletSplashAd.create(session, requestId, network)));
    }

    public void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener listener) {
        this.<AdapterInterstitialSession>load(request, listener,
                (loader, callback) -> loader.loadInterstitial(context, request, callback),
                (session, requestId, network) ->
                        listener.onInterstitialAdLoad(DirichletInterstitialAd.create(session, requestId, network)));
    }

    public void loadNativeFeedAd(DirichletAdRequest request, NativeFeedAdListener listener) {
        this.<AdapterNativeFeedSession>load(request, listener,
                (loader, callback) -> loader.loadNativeFeed(context, request, callback),
                (session, requestId, network) ->
                        listener.onNativeFeedAdLoad(DirichletNativeFeedAd.create(session, requestId, network)));
    }

    public void loadExpressFeedAd(DirichletAdRequest request, ExpressFeedAdListener listener) {
        this.<AdapterExpressFeedSession>load(request, listener,
                (loader, callback) -> loader.loadExpressFeed(context, request, callback),
                (session, requestId, network) ->
                        listener.onExpressFeedAdLoad(DirichletExpressFeedAd.create(session, requestId, network)));
    }

    /** Loads an express ad and renders it at the request's accepted size before handing it over. */
    public void loadBannerAd(DirichletAdRequest request, BannerAdListener listener) {
        // Banners reuse the express-feed load, and only their Delivery differs. A render failure
        // goes straight to onError and does not resume the waterfall, even though a network
        // already filled.
        this.<AdapterExpressFeedSession>load(request, listener,
                (loader, callback) -> loader.loadExpressFeed(context, request, callback),
                (session, requestId, network) -> DirichletBannerAd.render(
                        DirichletExpressFeedAd.create(session, requestId, network),
                        new FeedOption(request.expressViewAcceptedWidth, request.expressViewAcceptedHeight, null),
                        new DirichletBannerAd.RenderCallback() {
                            @Override public void onRendered(DirichletBannerAd banner) {
                                listener.onBannerAdLoad(banner);
                            }

                            @Override public void onFailed(int code, String message) {
                                listener.onError(code, message);
                            }
                        }));
    }

    private <S extends AdapterSession> void load(DirichletAdRequest request, CommonListener listener,
                                                 LoadCall<S> call, Delivery<S> delivery) {
        // With no listener no result could be heard, so nothing is loaded and nothing is reported.
        if (listener == null) return;
        if (request == null) {
            fail(listener, ErrorCodeEnum.INVALID_REQUEST.getCode(), ErrorCodeEnum.INVALID_REQUEST.getDesc());
            return;
        }
        // Null means init has never run; an empty list means init ran but no adapter is ready.
        List<AdNetworkType> networks = DirichletSdk.readyNetworks();
        if (networks == null) {
            fail(listener, ErrorCodeEnum.NOT_INITIALIZED.getCode(), ErrorCodeEnum.NOT_INITIALIZED.getDesc());
        } else if (networks.isEmpty()) {
            fail(listener, ErrorCodeEnum.NO_NETWORK_READY.getCode(), ErrorCodeEnum.NO_NETWORK_READY.getDesc());
        } else {
            // One random request id serves the whole load: every network tried shares it, and it
            // goes with the delivered ad.
            loadFrom(networks, 0, UUID.randomUUID().toString(), listener, call, delivery,
                    ErrorCodeEnum.LOAD_FAILED.getDesc());
        }
    }

    /**
     * Recursive step in which index is the next network to try and lastError describes the most
     * recent failure. For example, with networks [STAND_IN, PANGLE], STAND_IN reports an error and
     * PANGLE has no loader. The index then reaches 2, and the listener gets LOAD_FAILED (-1004)
     * with the message "pangle has no loader", so only the last failure is reported.
     */
    private <S extends AdapterSession> void loadFrom(List<AdNetworkType> networks, int index, String requestId,
                                                     CommonListener listener, LoadCall<S> call,
                                                     Delivery<S> delivery, String lastError) {
        if (index >= networks.size()) {
            fail(listener, ErrorCodeEnum.LOAD_FAILED.getCode(), lastError);
            return;
        }
        AdNetworkType network = networks.get(index);
        // A fresh loader per attempt, made by reflection; it is null when the network's adapter
        // class is absent or is not an AdapterAdLoader.
        AdapterAdLoader loader = network.createLoader();
        if (loader == null) {
            loadFrom(networks, index + 1, requestId, listener, call, delivery, network.getName() + " has no loader");
            return;
        }
        // Adapters may call back on any thread; the next network is tried on that same thread, and
        // only delivery and failure are posted to the main thread.
        call.load(loader, new AdapterAdLoader.Callback<S>() {
            @Override
            public void onLoaded(S session) {
                // The session carries the shared request id and the network that filled, so the ad
                // object can tell which network served it.
                AsyncExecutor.runOnMain(() -> delivery.deliver(session, requestId, network));
            }

            @Override
            public void onError(int code, String message) {
                loadFrom(networks, index + 1, requestId, listener, call, delivery,
                        network.getName() + " (" + code + "): " + message);
            }
        });
    }

    /**
     * Posted through runOnMain in the same way as deliveries, so onError is heard on the main
     * thread whichever thread detected the failure.
     */
    private static void fail(CommonListener listener, int code, String message) {
        AsyncExecutor.runOnMain(() -> listener.onError(code, message));
    }
}
