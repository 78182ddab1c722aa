package com.tapsdk.tapad.group;

/**
 * The ad networks the mediation can use. Each network's adapter is loaded by class name, so a
 * network whose adapter is not in the app fails to initialize and the others go on.
 */
public enum AdNetworkType {
    STAND_IN(1, "standin", "com.tapsdk.tapad.adapter.standin.StandInAdapterInitializer",
            "com.tapsdk.tapad.adapter.standin.StandInAdLoader", "1.0.0"),
    PANGLE(2, "pangle", "com.tapsdk.tapad.adapter.pangle.PangleAdapterInitializer",
            "com.tapsdk.tapad.adapter.pangle.PangleAdLoader", "6.5.0");

    private final int value;
    private final String name;
    final String initializerClassName;
    final String loaderClassName;
    /** The network SDK version the adapter was built against. */
    final String pinnedPartnerVersion;

    AdNetworkType(int value, String name, String initializerClassName, String loaderClassName,
                  String pinnedPartnerVersion) {
        this.value = value;
        this.name = name;
        this.initializerClassName = initializerClassName;
        this.loaderClassName = loaderClassName;
        this.pinnedPartnerVersion = pinnedPartnerVersion;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static AdNetworkType fromValue(int value) {
        for (AdNetworkType type : values()) {
            if (type.value == value) return type;
        }
        return null;
    }

    /** A new ad loader of this network; null when its adapter is not in the app. */
    com.tapsdk.tapad.group.adapter.AdapterAdLoader createLoader() {
        try {
            Object loader = Class.forName(loaderClassName).getDeclaredConstructor().newInstance();
            return loader instanceof com.tapsdk.tapad.group.adapter.AdapterAdLoader
                    ? (com.tapsdk.tapad.group.adapter.AdapterAdLoader) loader : null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** The network SDK version in the app, from the adapter's PARTNER_VERSION; "" when absent. */
    String actualPartnerVersion() {
        try {
            Object version = Class.forName(initializerClassName).getField("PARTNER_VERSION").get(null);
            return version == null ? "" : version.toString();
        } catch (ReflectiveOperationException | LinkageError e) {
            return "";
        }
    }
}
