package com.tapsdk.tapad.internal.ui.views.playable;

/**
 * The playable game's lifecycle, as its page reports it.
 */
public interface GameLifeCircleInterface {
    void onGameReady();

    void onGameEnd();

    void onGameInstalled();

    void onRenderFailed();
}
