package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * A native feed ad: the app lays out its parts; a download ad's download is driven through it.
 */
public interface AdapterNativeFeedSession extends AdapterSession {
    String getTitle();

    String getDescription();

    String getIconUrl();

    List<AdapterNativeImage> getImages();

    int getImageMode();

    /** 2 opens a page, 4 downloads an app. */
    int getInteractionType();

    float getScore();

    String getApkSize();

    long getApkSizeBytes();

    AdapterAppComplianceInfo getComplianceInfo();

    /** The ad's media (image or video) view; null before there is one. */
    View getMediaView();

    void bind(Activity activity, AdapterNativeFeedBinding binding);

    void confirmDownload();

    void cancelDownload();

    void pauseDownload();

    void resumeDownload();
}
