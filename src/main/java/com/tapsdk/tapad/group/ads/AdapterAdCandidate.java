/*
 * Base class that wraps one adapter session inside the mediation. The constructor makes the
 * candidate the session's event sink, and each event the session reports is forwarded to a
 * MediationCandidateEffects with this candidate as the source. won records the request id and
 * network once the auction picks this candidate, and the three scheduler prices all report the
 * session's own bid. destroy runs once, guarded by an atomic flag, and tears down in a fixed
 * order. A touch attribution window counts the clicks declared while it is open.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterEventSink;
import com.tapsdk.tapad.group.adapter.AdapterSession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One network's loaded ad inside the mediation. It is the event sink of its adapter session,
 * reports every event to its effects, and dispatches listener callbacks on the main thread.
 */
abstract class AdapterAdCandidate<T extends AdapterSession> extends DirichletAd implements AdapterEventSink {

    /**
     * One handler on the main looper, shared by every candidate, used both to dispatch callbacks
     * and to close the attribution window after a delay.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final T session;
    private final MediationCandidateEffects effects = new MediationCandidateEffects();
    /**
     * Random id per candidate, separate from the network's own adn track id.
     */
    private final String trackId = UUID.randomUUID().toString();
    /**
     * Atomic, so destroy's compare-and-set lets exactly one caller run the teardown even when
     * several threads call it.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Starts empty rather than null, so getDirichletExtraInfo never reports a null request id
     * before won runs.
     */
    private String requestId = "";
    private AdNetworkType network;
    private Object outerAd;
    private boolean ioniaWindowOpen;
    private int ioniaDeclaredClicks;

    /**
     * Registers as the sink at once, so events the session fires from here on reach the effects
     * even before won. Until won runs, network is null and requestId is empty.
     */
    AdapterAdCandidate(T session) {
        this.session = session;
        session.setEventSink(this);
    }

    /** Records the load this candidate won and sends the network its win notice. */
    void won(String requestId, AdNetworkType network) {
        this.requestId = requestId == null ? "" : requestId;
        this.network = network;
        effects.innerWin(this, network);
    }

    T getSession() {
        return session;
    }

    MediationCandidateEffects effects() {
        return effects;
    }

    Object getOuterAd() {
        return outerAd;
    }

    void setOuterAd(Object outerAd) {
        this.outerAd = outerAd;
    }

    @Override
    public String getTrackId() {
        return trackId;
    }

    public String getRequestId() {
        return requestId;
    }

    String getAdnTrackId() {
        return session.getAdnTrackId();
    }

    /** The network's id, as views that show the ad record it. */
    int androidNetworkType() {
        // Returns 0 while won has not run and no network is set.
        return network == null ? 0 : network.getValue();
    }

    /**
     * Builds a new map on each call, so the caller may change it. The price is read from the
     * session at call time.
     */
    public Map<String, Object> getDirichletExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("track_id", trackId);
        info.put("request_id", requestId);
        info.put("adn_track_id", getAdnTrackId());
        info.put("network", network == null ? "" : network.getName());
        info.put("price", session.getPrice());
        info.put("ionia_declared_clicks", ioniaDeclaredClicks);
        return info;
    }

    public boolean isValid() {
        // Checks the flag first, so a destroyed candidate reports false without asking its
        // destroyed session.
        return !destroyed.get() && session.isValid();
    }

    boolean isCandidateDestroyed() {
        return destroyed.get();
    }

    /** Whether a download asks for confirmation in a second window first, as the creative says. */
    boolean doubleWindow() {
        JSONObject creative = session.getCreative();
        // A null creative or one without the key counts as no double window.
        return creative != null && creative.optBoolean("double_window", false);
    }

    /** Whether the network shows this ad on its own fullscreen surface. */
    public boolean usesProviderFullscreenSurface() {
        // Defaults to false; the method is public and not final, so a subclass can override it to
        // report its own surface.
        return false;
    }

    /** Runs a listener callback on the main thread. */
    void dispatchCallback(Runnable callback) {
        // Runs inline when already on the main thread, which keeps the callback in order with the
        // caller. Otherwise it posts the callback to the end of the main queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            MAIN.post(callback);
        }
    }

    /** Called once, just before the adapter session is destroyed. */
    void onBeforeSessionDestroy() {
    }

    @Override
    public void destroy() {
        // Only the first call passes; later calls return at once, from any thread.
        if (!destroyed.compareAndSet(false, true)) return;
        // The subclass hook runs before anything is released, while the session is still usable.
        onBeforeSessionDestroy();
        MediationShowAdmissionBridge.release(this);
        IoniaProviderTouchObserver.get().end(this);
        effects.onDestroy(this);
        // The sink is cleared before session.destroy, so events the session fires while tearing
        // down no longer reach the effects.
        session.setEventSink(null);
        session.destroy();
    }

    void dispatchCloseEffects() {
        effects.onClose(this);
    }

    void onViewAcquired(View view) {
        effects.codebitGetView(this, view);
    }

    public void onPresentationStarted(Activity activity) {
        effects.codebitShow(this, activity);
    }

    /** Opens the window in which provider touches are attributed to this ad. */
    void beginIoniaWindow() {
        // Reopening resets the count, so each window counts only its own declared clicks.
        ioniaWindowOpen = true;
        ioniaDeclaredClicks = 0;
        IoniaProviderTouchObserver.get().begin(this);
    }

    void markIoniaDeclaredClick(int clicks) {
        // Clicks declared while the window is closed are ignored. The count is not reset on close,
        // so getDirichletExtraInfo still reports the last window's total.
        if (ioniaWindowOpen) ioniaDeclaredClicks += clicks;
    }

    void scheduleIoniaWindowEnd(long delayMs) {
        // Only the flag is cleared after delayMs, on the main thread; the touch observer is ended
        // only in destroy.
        MAIN.postDelayed(() -> ioniaWindowOpen = false, delayMs);
    }

    @Override
    public long schedulerFirstPrice() {
        // All three scheduler prices return the session's single bid. For a bid of 500, first,
        // second and original price are each 500.
        return session.getPrice();
    }

    @Override
    public long schedulerSecondPrice() {
        return session.getPrice();
    }

    @Override
    public long schedulerOriginalPrice() {
        return session.getPrice();
    }

    @Override
    public void innerWin(long secondPrice, long originalPrice, String winner) {
        session.notifyWin(secondPrice, originalPrice, winner);
    }

    @Override
    public void innerLoss(long firstPrice, String reason, String winner) {
        session.notifyLoss(firstPrice, reason, winner);
    }

    @Override public void onShow(View view) { effects.onShow(this, view); }

    @Override public void onClick(View view) { effects.onClick(this, view); }

    @Override public void onCreativeClick(View view) { effects.onCreativeClick(this, view); }

    @Override public void onClose() { effects.onClose(this); }

    @Override public void onRenderSuccess(View view, float width, float height) { effects.onRenderSuccess(this, view); }

    @Override public void onRenderFailure(View view, int errorCode, String errorMessage) {
        effects.onRenderFail(this, view, errorCode, errorMessage);
    }

    @Override
    public void onRewardVerified(boolean rewardVerified, int rewardAmount, String rewardName, int errorCode,
                                 String errorMessage, String rewardSource) {
        effects.onRewardVerify(this, rewardVerified, rewardAmount, rewardName, errorCode, errorMessage, rewardSource);
    }

    @Override
    public void onRewardVerify(boolean rewardVerified, int rewardAmount, String rewardName, int errorCode,
                               String errorMessage) {
        onRewardVerified(rewardVerified, rewardAmount, rewardName, errorCode, errorMessage, "");
    }

    @Override public void onVideoStart() { effects.onVideoStart(this); }

    @Override public void onVideoPause() { effects.onVideoPause(this); }

    @Override public void onVideoResume() { effects.onVideoResume(this); }

    @Override public void onVideoPrepared() { effects.onVideoPrepared(this); }

    @Override public void onVideoComplete(long duration) { effects.onVideoComplete(this, duration); }

    @Override public void onVideoFailure(int errorCode, String errorMessage) {
        effects.onVideoError(this, errorCode, errorMessage);
    }

    @Override public void onDownloadStart(long totalBytes, String fileName, String appName) {
        // Argument order changes here and in the other download events below: effects take appName
        // before fileName, while the sink passes fileName first.
        effects.onDownloadStart(this, totalBytes, appName, fileName);
    }

    /**
     * The body is empty, so progress updates from the session never reach the effects.
     */
    @Override
    public void onDownloadProgress(long downloadId, long totalBytes, long currBytes, String fileName, String appName) {
    }

    @Override
    public void onDownloadPause(long totalBytes, long currBytes, long percent, String fileName, String appName) {
        effects.onDownloadPause(this, totalBytes, currBytes, percent, appName, fileName);
    }

    @Override public void onDownloadComplete(long totalBytes, long currBytes, String fileName, String appName) {
        effects.onDownloadComplete(this, totalBytes, currBytes, appName, fileName);
    }

    @Override
    public void onDownloadFailure(long totalBytes, long currBytes, long percent, String fileName, String appName,
                                  int status, String errorMessage) {
        effects.onDownloadError(this, totalBytes, currBytes, percent, appName, fileName, status, errorMessage);
    }

    @Override public void onInstalled(long totalBytes, String fileName, String appName) {
        effects.onInstalled(this, totalBytes, appName, fileName);
    }

    @Override public void onDownloadWindowConfirm() { effects.onDownloadWindowConfirm(this); }
}
