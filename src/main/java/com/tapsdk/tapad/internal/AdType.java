package com.tapsdk.tapad.internal;

/**
 * The ad formats the SDK serves.
 */
public enum AdType {
    RewardedAd,
    InterstitialAd,
    SplashAd,
    BannerAd,
    NativeFeedAd,
    ExpressFeedAd
}
