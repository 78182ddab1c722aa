/*
 * Process-wide singleton, reached only through get() because the constructor is private. Each
 * createAdNative call returns a new DirichletAdNative with its own auto pool.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

public final class DirichletAdManager {

    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    private DirichletAdManager() {
    }

    public static DirichletAdManager get() {
        return INSTANCE;
    }

    public DirichletAdNative createAdNative(Context context) {
        return new DirichletAdNative(context);
    }
}
