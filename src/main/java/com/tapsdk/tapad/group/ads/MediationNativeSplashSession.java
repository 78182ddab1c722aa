/*
 * Adapts a network's splash session to ProviderSplashPresenter, which it drives with itself as
 * both session and host events. Unlike the interstitial, show takes no fullscreen slot: it needs
 * only a container and a candidate that is neither presenting nor destroyed. The relay set in the
 * constructor forwards provider events to the core once bindSplash connects the core's sink. Host
 * events report binding, skip and time-over to the effects, and show, click and close to the app,
 * whose listener hears onAdClose at most once per listener set.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderMotionAction;
import com.tapsdk.tapad.internal.selfrender.ProviderSplashPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderSplashSession;

import java.util.List;
import java.util.Map;

/**
 * The splash candidate: the core presents its provider session through ProviderSplashPresenter,
 * and the presenter's host events reach the app's listener.
 */
final class MediationNativeSplashSession extends AdapterAdCandidate<AdapterSplashSession>
        implements ProviderSplashSession, ProviderSplashSession.HostEvents {

    private final NativeProviderEventRelay relay = new NativeProviderEventRelay() {
        @Override
        public boolean canRelayProviderEvent() {
            return !isCandidateDestroyed();
        }
    };
    private DirichletSplashAd.AdInteractionListener listener;
    private ProviderSplashPresenter presenter;
    /**
     * Set by onSplashBound and reported by addTelemetryFacts; false and zero until the splash has
     * bound.
     */
    private boolean splashBound;
    private long countdownMs;

    MediationNativeSplashSession(AdapterSplashSession session) {
        super(session);
        getSession().setEventSink(relay);
    }

    void setSplashInteractionListener(DirichletSplashAd.AdInteractionListener listener) {
        this.listener = listener;
    }

    void show(ViewGroup container) {
        if (container == null) {
            // A null container ends the splash at once: a CONTAINER_NULL render failure, then a
            // close that gives the app onAdClose.
            onRenderFailure(null, ErrorCodeEnum.CONTAINER_NULL.getCode(), ErrorCodeEnum.CONTAINER_NULL.getDesc());
            onClose();
            return;
        }
        // A repeat show while presenting, or a show after destruction, is ignored.
        if (presenter != null || isCandidateDestroyed()) return;
        // The presenter also gets the creative's image_url, or an empty string when the creative
        // has none.
        presenter = ProviderSplashPresenter.show(container, this, this,
                new ProviderSplashSession.LoadFacts(getRequestId(), getTrackId()),
                getSession().getCreative().optString("image_url", ""));
    }

    /** Splash facts for the candidate's telemetry. */
    void addTelemetryFacts(Map<String, Object> facts, View view) {
        facts.put("splash_bound", splashBound);
        facts.put("splash_countdown_ms", countdownMs);
        // splash_view_shown is added only when a view is given; View.isShown is false if the view
        // or any ancestor is not visible.
        if (view != null) facts.put("splash_view_shown", view.isShown());
    }

    void addCoreTriggerFact(Map<String, Object> facts, int clickTriggerLevel) {
        facts.put("click_trigger_level", clickTriggerLevel);
    }

    @Override
    void onBeforeSessionDestroy() {
        // The sink is cleared first, then the presenter is taken and nulled before dispose, so
        // disposal calling back here disposes nothing twice.
        relay.clearProviderEventSink();
        ProviderSplashPresenter current = presenter;
        presenter = null;
        if (current != null) current.dispose();
    }

    @Override
    public byte[] normalizedSplashCreative() {
        return MediationRuntimeCoreBridge.normalizeProviderCreative("splash", getTrackId(), getSession(), 0L);
    }

    @Override
    public FrameLayout createSplashRoot(Context context) {
        return getSession().createSplashRoot(context);
    }

    @Override
    public boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
                                                List<View> directDownloadViews) {
        return getSession().updateSplashInteractionViews(clickViews, creativeViews, directDownloadViews);
    }

    @Override
    public void bindSplash(Activity activity, FrameLayout content, View skipView, ProviderInteractionViews views,
                           ProviderAttributionSlots slots, ProviderEventSink sink) {
        relay.bindProviderEventSink(sink);
        getSession().bindSplash(activity, content, skipView, views, slots);
    }

    @Override
    public void performSplashMotionAction(View view, int trigger) {
        ProviderMotionAction.performShake(trigger, view, null);
    }

    @Override
    public void releaseSplashProvider() {
        // Releasing the provider destroys the whole candidate, not only the network session.
        destroy();
    }

    @Override
    public void onSplashBound(View root, long countdownMs) {
        splashBound = true;
        this.countdownMs = countdownMs;
        // Binding counts as render success, reported with the root the presenter bound.
        effects().onRenderSuccess(this, root);
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        DirichletSplashAd.AdInteractionListener current = listener;
        if (current != null) dispatchCallback(current::onAdShow);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletSplashAd.AdInteractionListener current = listener;
        if (current != null) dispatchCallback(current::onAdClick);
    }

    @Override
    public void onSplashSkipped() {
        // A skip is only reported here; it does not tell the app's listener.
        effects().onSkip(this);
    }

    /** A splash that ran its time ends as closed for the app. */
    @Override
    public void onSplashTimeOver() {
        effects().onAdTimeOver(this);
        // end runs before destroy because end skips the app callback once the candidate is
        // destroyed.
        end();
        destroy();
    }

    @Override
    public void onClose() {
        end();
        super.onClose();
    }

    private void end() {
        DirichletSplashAd.AdInteractionListener current = listener;
        // Clearing the listener first makes the close, time-over and null-container paths share
        // one onAdClose.
        listener = null;
        if (current != null && !isCandidateDestroyed()) dispatchCallback(current::onAdClose);
    }
}
