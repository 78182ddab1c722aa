/*
 * Settings an ad network adapter is initialized with: the network's name and the media identity,
 * which are fixed, plus a publisher settings object that can be replaced later. The publisher
 * settings are never null, because they start as an empty object and the setter turns null into
 * one.
 */
package com.tapsdk.tapad.group.adapter;

import org.json.JSONObject;

/**
 * What a network is initialized with.
 */
public final class AdapterInitConfig {

    private final String networkName;
    private final long mediaId;
    private final String mediaName;
    private final String mediaKey;
    private final boolean debug;
    /**
     * Volatile, so a refresh on one thread is seen by readers on other threads without locking.
     */
    private volatile JSONObject publisherSettings = new JSONObject();

    public AdapterInitConfig(String networkName, long mediaId, String mediaName, String mediaKey, boolean debug) {
        this.networkName = networkName;
        this.mediaId = mediaId;
        this.mediaName = mediaName;
        this.mediaKey = mediaKey;
        this.debug = debug;
    }

    public String getNetworkName() {
        return networkName;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public boolean isDebug() {
        return debug;
    }

    /** The publisher's settings for this network. */
    public JSONObject getPublisherSettings() {
        return publisherSettings;
    }

    /**
     * Package-private, so it is reached from within this package, as AdapterInitConfigFactory
     * does.
     */
    void setPublisherSettings(JSONObject settings) {
        publisherSettings = settings == null ? new JSONObject() : settings;
    }
}
