/*
 * Immutable holder of the seven strings a download ad must disclose about the app it offers. They
 * are set once through the constructor and read back through plain getters, and EMPTY is one
 * shared instance whose seven fields are all empty strings.
 */
package com.tapsdk.tapad.group.adapter;

/**
 * What the law asks a download ad to show about the app it offers.
 */
public final class AdapterAppComplianceInfo {

    /**
     * Shared instance for ads that carry no disclosure. Every field is final, so no caller can
     * change it and it can be handed out without copying.
     */
    public static final AdapterAppComplianceInfo EMPTY = new AdapterAppComplianceInfo("", "", "", "", "", "", "");

    private final String adLogoUrl;
    private final String appName;
    private final String appVersion;
    private final String developerName;
    private final String functionDescriptionUrl;
    private final String permissionUrl;
    private final String privacyUrl;

    /**
     * Stores each argument as given, with no null checks, so a getter returns null when the caller
     * passed null.
     */
    public AdapterAppComplianceInfo(String adLogoUrl, String appName, String appVersion, String developerName,
                                    String functionDescriptionUrl, String permissionUrl, String privacyUrl) {
        this.adLogoUrl = adLogoUrl;
        this.appName = appName;
        this.appVersion = appVersion;
        this.developerName = developerName;
        this.functionDescriptionUrl = functionDescriptionUrl;
        this.permissionUrl = permissionUrl;
        this.privacyUrl = privacyUrl;
    }

    public String getAdLogoUrl() { return adLogoUrl; }

    public String getAppName() { return appName; }

    public String getAppVersion() { return appVersion; }

    public String getDeveloperName() { return developerName; }

    public String getFunctionDescriptionUrl() { return functionDescriptionUrl; }

    public String getPermissionUrl() { return permissionUrl; }

    public String getPrivacyUrl() { return privacyUrl; }
}
