// Stand-in for Pangle's plugin settings (the Pangle SDK is not part of this program): it holds the
// flag it is set.
package com.bytedance.pangle;

public final class GlobalParam {

    private static final GlobalParam INSTANCE = new GlobalParam();

    private volatile boolean closeHookHuaweiOnInit;

    private GlobalParam() {
    }

    public static GlobalParam getInstance() {
        return INSTANCE;
    }

    public void closeHookHuaweiOnInit(boolean close) {
        closeHookHuaweiOnInit = close;
    }
}
