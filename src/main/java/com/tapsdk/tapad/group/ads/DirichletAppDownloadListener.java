package com.tapsdk.tapad.group.ads;

/**
 * The download of the app that a download ad offers.
 */
public interface DirichletAppDownloadListener {
    void onDownloadStart();

    /** @param percent whole percent, 0 to 100 */
    void onUpdateDownloadProgress(int percent);

    void onDownloadPause();

    void onDownloadComplete();

    void onDownloadError();

    void onInstalled();
}
