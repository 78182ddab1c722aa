package com.tapsdk.tapad.group.adapter;

/**
 * A rewarded ad: either the network presents it itself ({@link AdapterHostedRewardSession}) or the
 * core renders it ({@link AdapterNativeRewardSession}).
 */
public interface AdapterRewardSession extends AdapterSession {
}
