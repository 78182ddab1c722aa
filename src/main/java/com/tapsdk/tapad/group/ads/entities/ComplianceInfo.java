package com.tapsdk.tapad.group.ads.entities;

/**
 * What the law asks a download ad to show about the app it offers.
 */
public interface ComplianceInfo {
    String getAdLogIconUrl();

    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getFunctionDescUrl();

    String getPermissionUrl();

    String getPrivacyUrl();
}
