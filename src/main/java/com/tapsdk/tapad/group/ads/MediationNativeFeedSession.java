/*
 * Wraps an adapter native feed session in the feed ad API that callers use. String getters pass
 * session data through with null turned into an empty string, and missing compliance info becomes
 * an empty instance. Adapter events for clicks, show, downloads and video go to the superclass
 * first, then to whichever listener is set, with the listener receiving getOuterAd() cast to
 * DirichletNativeFeedAd. registerViewForInteraction binds the session using the logo params and
 * double-window flags, so their setters must run before it. getAdView lazily wraps the media view
 * in one DirichletAdView, which onBeforeSessionDestroy destroys and clears.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.group.views.DirichletAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class MediationNativeFeedSession extends AdapterAdCandidate<AdapterNativeFeedSession> {

    /**
     * Lets the superclass show handling and onAdShow run once per instance, even if the adapter
     * reports show repeatedly or from several threads.
     */
    private final AtomicBoolean didNotifyShow = new AtomicBoolean(false);
    /**
     * Volatile because getAdView reads it outside the lock in its double-checked creation.
     */
    private volatile DirichletAdView feedMediaView;
    /**
     * Set by setLogoLayoutParams; while null, getLogoLayoutParams builds a default placement.
     */
    private FrameLayout.LayoutParams logoParams;
    private DirichletNativeFeedAd.AdInteractionListener interactionListener;
    private DirichletAppDownloadListener downloadListener;
    private DirichletNativeFeedAd.VideoAdListener videoAdListener;
    /**
     * Passed unchanged into the binding next to the superclass doubleWindow() value.
     */
    private boolean selfDoubleWindow;

    public MediationNativeFeedSession(AdapterNativeFeedSession session) {
        super(session);
    }

    /**
     * A default built here is not stored in logoParams, so each call without caller params creates
     * a new object.
     */
    private FrameLayout.LayoutParams getLogoLayoutParams(Context context) {
        if (logoParams != null) {
            return logoParams;
        } else {
            // 数据为空时，右下角展示logo
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            // Margins are in pixels, converted from 8dp by AdapterViewSupport.dpToPx, and only the
            // right and bottom edges are set.
            lp.setMargins(0, 0, AdapterViewSupport.dpToPx(context, 8), AdapterViewSupport.dpToPx(context, 8));

            return lp;
        }
    }

    /**
     * Shared by the string getters so callers receive "" instead of null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    public void cancelDownload() {
        // Effects are notified before the session acts, in both cancelDownload and
        // confirmDownload.
        effects().onDownloadCancel(this);
        getSession().cancelDownload();
    }

    public void confirmDownload() {
        effects().onDownloadConfirm(this);
        getSession().confirmDownload();
    }

    public View getAdView() {
        // The raw media view is reported to both effects hooks on every call, even when it is
        // null.
        View trackedView = getSession().getMediaView();
        effects().codebitGetView(this, trackedView);
        effects().spaceGetView(this, trackedView);
        // Without a view or context no wrapper can be built, so the raw view (possibly null) is
        // returned. Once built, the same wrapper is returned even if the session later yields
        // another view.
        if (trackedView != null && trackedView.getContext() != null) {
            if (feedMediaView == null) {
                // Double-checked locking on this, the same monitor registerViewForInteraction
                // holds, so only one wrapper is ever created per instance.
                synchronized (this) {
                    if (feedMediaView == null) {
                        feedMediaView = new DirichletAdView(trackedView.getContext());
                        feedMediaView.setAdContent(trackedView,
                                "native_feed", androidNetworkType());
                    }
                }
            }
            return feedMediaView;
        }
        return trackedView;
    }

    @Deprecated
    public String getApkSize() {
        return safe(getSession().getApkSize());
    }

    public long getApkSizeBytes() {
        return getSession().getApkSizeBytes();
    }

    public ComplianceInfo getComplianceInfo() {
        final AdapterAppComplianceInfo info;
        // When the session has no info, EMPTY is used so the returned object never holds a null
        // delegate.
        if (getSession().getComplianceInfo() == null) {
            info = AdapterAppComplianceInfo.EMPTY;
        } else {
            info = getSession().getComplianceInfo();
        }

        // Each getter delegates to the captured info on every call instead of copying its values
        // once.
        return new ComplianceInfo() {
            @Override
            public String getAdLogIconUrl() {
                return info.getAdLogoUrl();
            }

            @Override
            public String getAppName() {
                return info.getAppName();
            }

            @Override
            public String getAppVersion() {
                return info.getAppVersion();
            }

            @Override
            public String getDeveloperName() {
                return info.getDeveloperName();
            }

            @Override
            public String getFunctionDescUrl() {
                return info.getFunctionDescriptionUrl();
            }

            @Override
            public String getPermissionUrl() {
                return info.getPermissionUrl();
            }

            @Override
            public String getPrivacyUrl() {
                return info.getPrivacyUrl();
            }
        };
    }

    public String getDescription() {
        return safe(getSession().getDescription());
    }

    public String getIconUrl() {
        return safe(getSession().getIconUrl());
    }

    public List<ImageInfo> getImageInfoList() {
        List<AdapterNativeImage> images = getSession().getImages();
        // A null or empty list yields an immutable empty list, so callers must not add to it.
        if (images == null || images.isEmpty()) {
            return Collections.emptyList();
        }

        List<ImageInfo> result = new ArrayList<>(images.size());
        for (AdapterNativeImage image : images) {
            // Null entries are skipped, so three images with one null give a list of two.
            if (image == null) {
                continue;
            }
            ImageInfo info = new ImageInfo();
            info.imageUrl = image.getUrl();
            info.width = image.getWidth();
            info.height = image.getHeight();
            result.add(info);
        }
        return result;
    }

    public int getImageMode() {
        return getSession().getImageMode();
    }

    public int getInteractionType() {
        return getSession().getInteractionType();
    }

    public float getScore() {
        return getSession().getScore();
    }

    public String getTitle() {
        return safe(getSession().getTitle());
    }

    @Override
    public void onBeforeSessionDestroy() {
        if (feedMediaView != null) {
            // Destroying and clearing the wrapper means a later getAdView call builds a fresh one.
            feedMediaView.destroy();
        }
        feedMediaView = null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (interactionListener != null) {
            // Regular and creative clicks, in onClick and onCreativeClick, both reach the listener
            // as onAdClick.
            dispatchCallback(() -> interactionListener.onAdClick(view, (DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onCreativeClick(View view) {
        super.onCreativeClick(view);
        if (interactionListener != null) {
            dispatchCallback(() -> interactionListener.onAdClick(view, (DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onDownloadComplete(long totalBytes, long currBytes, String fileName, String appName) {
        super.onDownloadComplete(totalBytes, currBytes, fileName, appName);
        // Copied to a local so the null check and the queued lambda use the same listener even if
        // setDownloadListener changes the field meanwhile.
        DirichletAppDownloadListener downloadListener = this.downloadListener;
        if (downloadListener != null) {
            dispatchCallback(() -> downloadListener.onDownloadComplete());
        }
    }

    @Override
    public void onDownloadFailure(long totalBytes, long currBytes, long percent, String fileName, String appName, int status, String errorMessage) {
        super.onDownloadFailure(totalBytes, currBytes, percent, fileName, appName, status, errorMessage);
        DirichletAppDownloadListener downloadListener = this.downloadListener;
        if (downloadListener != null) {
            dispatchCallback(() -> downloadListener.onDownloadError());
        }
    }

    @Override
    public void onDownloadPause(long totalBytes, long currBytes, long percent, String fileName, String appName) {
        super.onDownloadPause(totalBytes, currBytes, percent, fileName, appName);
        DirichletAppDownloadListener downloadListener = this.downloadListener;
        if (downloadListener != null) {
            dispatchCallback(() -> downloadListener.onDownloadPause());
        }
    }

    @Override
    public void onDownloadProgress(long downloadId, long totalBytes, long currBytes, String fileName, String appName) {
        super.onDownloadProgress(downloadId, totalBytes, currBytes, fileName, appName);
        DirichletAppDownloadListener downloadListener = this.downloadListener;
        // Progress is skipped when totalBytes is zero or negative, which also avoids dividing by
        // zero.
        if (downloadListener != null && totalBytes > 0) {
            // Computed in long before the cast, for example currBytes 512 of totalBytes 2048 gives
            // 51200 / 2048 = 25.
            int fraction = (int) ((currBytes * 100) / totalBytes);
            dispatchCallback(() -> downloadListener.onUpdateDownloadProgress(fraction));
        }
    }

    @Override
    public void onDownloadStart(long totalBytes, String fileName, String appName) {
        super.onDownloadStart(totalBytes, fileName, appName);
        DirichletAppDownloadListener downloadListener = this.downloadListener;
        if (downloadListener != null) {
            dispatchCallback(() -> downloadListener.onDownloadStart());
        }
    }

    @Override
    public void onDownloadWindowConfirm() {
        super.onDownloadWindowConfirm();
        DirichletNativeFeedAd.AdInteractionListener interactionListener = this.interactionListener;
        if (interactionListener != null) {
            // Unlike the other events, this is called directly instead of through
            // dispatchCallback, so it runs on the thread that delivered the event.
            interactionListener.onDownloadWindowConfirm((DirichletNativeFeedAd) getOuterAd());
        }
    }

    @Override
    public void onInstalled(long totalBytes, String fileName, String appName) {
        super.onInstalled(totalBytes, fileName, appName);
        DirichletAppDownloadListener downloadListener = this.downloadListener;
        if (downloadListener != null) {
            dispatchCallback(() -> downloadListener.onInstalled());
        }
    }

    @Override
    public void onShow(View view) {
        // Only the first caller flips the flag; later calls do nothing at all, not even the
        // superclass handling.
        if (didNotifyShow.compareAndSet(false, true)) {
            super.onShow(view);

            if (interactionListener != null) {
                dispatchCallback(() -> interactionListener.onAdShow((DirichletNativeFeedAd) getOuterAd()));
            }
        }
    }

    @Override
    public void onVideoFailure(int errorCode, String errorMessage) {
        super.onVideoFailure(errorCode, errorMessage);
        if (videoAdListener != null) {
            // Reported with the fixed code 200011 and a message joining the track id, adapter
            // error code and message with commas, for example "id,3,timeout".
            dispatchCallback(() -> videoAdListener.onVideoError((DirichletNativeFeedAd) getOuterAd(),
                    200011,
                    getAdnTrackId()+ "," +errorCode + "," + errorMessage));
        }
    }

    @Override
    public void onVideoPause() {
        super.onVideoPause();
        if (videoAdListener != null) {
            dispatchCallback(() -> videoAdListener.onVideoPause((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onVideoPrepared() {
        super.onVideoPrepared();
        if (videoAdListener != null) {
            dispatchCallback(() -> videoAdListener.onVideoPrepared((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onVideoStart() {
        super.onVideoStart();
        if (videoAdListener != null) {
            dispatchCallback(() -> videoAdListener.onVideoStart((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    public void pauseDownload() {
        getSession().pauseDownload();
    }

    /**
     * The listener is stored before binding so events raised once the session is bound find it
     * set.
     */
    public synchronized void registerViewForInteraction(Activity activity, DirichletAdNativeContainer nativeContainer, List<View> clickViewList, List<View> creativeViewList, DirichletNativeFeedAd.AdInteractionListener listener) {
        interactionListener = listener;
        boolean doubleWindow = doubleWindow();
        getSession().bind(activity,
                new AdapterNativeFeedBinding(nativeContainer, clickViewList, creativeViewList, getLogoLayoutParams(activity), doubleWindow, selfDoubleWindow));
    }

    public void resumeDownload() {
        getSession().resumeDownload();
    }

    public void setDownloadListener(DirichletAppDownloadListener listener) {
        // Read into a local by each download event, so replacing it takes effect from the next
        // event.
        this.downloadListener = listener;
    }

    public void setIsSelfDoubleWindow(boolean isSelfDoubleWindow) {
        // Takes effect only if set before registerViewForInteraction.
        this.selfDoubleWindow = isSelfDoubleWindow;
    }

    public void setLogoLayoutParams(FrameLayout.LayoutParams params) {
        // Must be set before registerViewForInteraction; passing null restores the default
        // bottom-end placement.
        this.logoParams = params;
    }

    public void setVideoAdListener(DirichletNativeFeedAd.VideoAdListener listener) {
        // Checked on each video event, so a null listener silently drops those events.
        this.videoAdListener = listener;
    }
}
