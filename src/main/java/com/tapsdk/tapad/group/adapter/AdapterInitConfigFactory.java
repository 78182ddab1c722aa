/*
 * Static helpers that build an AdapterInitConfig from the mediation's DirichletAdConfig and a
 * network type, and later refresh its publisher settings from a publisher config object.
 */
package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdConfig;

import org.json.JSONObject;

public final class AdapterInitConfigFactory {

    private AdapterInitConfigFactory() {
    }

    public static AdapterInitConfig create(DirichletAdConfig config, AdNetworkType networkType) {
        // The network's name becomes the key that refreshPublisherSettings later looks up.
        return new AdapterInitConfig(networkType.getName(), config.mediaId, config.mediaName, config.mediaKey, config.debug);
    }

    /** Takes this network's entry (keyed by its name) of the publisher config. */
    public static void refreshPublisherSettings(AdapterInitConfig config, JSONObject publisherConfig) {
        JSONObject networks = publisherConfig.optJSONObject("networks");
        // A missing "networks" object or a missing entry passes null, which the setter turns into
        // an empty object, replacing any earlier settings.
        config.setPublisherSettings(networks == null ? null : networks.optJSONObject(config.getNetworkName()));
    }
}
