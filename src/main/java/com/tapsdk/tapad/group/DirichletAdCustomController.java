package com.tapsdk.tapad.group;

/**
 * The app's say on which device data the SDK and its networks may read. Each answer defaults to
 * allowed; an app overrides what it refuses.
 */
public abstract class DirichletAdCustomController {
    public boolean isCanUsePhoneState() { return true; }

    public boolean isCanUseLocation() { return true; }

    public boolean isCanUseWriteExternal() { return true; }

    /** Whether the installed-app list may be read. */
    public boolean alist() { return true; }

    public boolean isCanUseAndroidId() { return true; }

    public boolean isCanUseWifiState() { return true; }
}
