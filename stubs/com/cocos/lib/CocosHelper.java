// Stand-in for the Cocos engine's Java helper (the engine is not part of this program): the game
// thread is the main looper here.
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public final class CocosHelper {

    private static final Handler GAME_THREAD = new Handler(Looper.getMainLooper());

    private CocosHelper() {
    }

    public static void runOnGameThread(Runnable runnable) {
        GAME_THREAD.post(runnable);
    }
}
