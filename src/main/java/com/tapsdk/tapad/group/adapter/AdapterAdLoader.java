/*
 * Contract that each network adapter's loader fulfills, with one method per ad format. Each method
 * answers through its Callback, either with a session of that format or with an error code and
 * message. DirichletAdNative creates a new loader for each attempt by reflection and tries the
 * next network when onError arrives.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;

import com.tapsdk.tapad.group.DirichletAdRequest;

/**
 * Loads ads from an initialized network. Results may come on any thread.
 */
public interface AdapterAdLoader {

    /**
     * The session type is fixed per format, so a reward load can only deliver an
     * AdapterRewardSession.
     */
    interface Callback<T extends AdapterSession> {
        void onLoaded(T session);

        void onError(int code, String message);
    }

    void loadReward(Context context, DirichletAdRequest request, Callback<AdapterRewardSession> callback);

    void loadSplash(Context context, DirichletAdRequest request, Callback<AdapterSplashSession> callback);

    void loadInterstitial(Context context, DirichletAdRequest request, Callback<AdapterInterstitialSession> callback);

    void loadNativeFeed(Context context, DirichletAdRequest request, Callback<AdapterNativeFeedSession> callback);

    void loadExpressFeed(Context context, DirichletAdRequest request, Callback<AdapterExpressFeedSession> callback);
}
