/*
 * Adapts a network's interstitial session to the core's presenter and routes its events two ways.
 * The constructor installs a relay as the session's event sink. show claims the single fullscreen
 * slot, reports the show and hands this object to ProviderInterstitialPresenter as both session
 * and host events. Once bindInterstitial connects the core's sink, provider events flow through
 * the relay to the core, while the host-event overrides tell the app's listener. Destruction
 * clears the relay and disposes the presenter.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderInterstitialPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderInterstitialSession;

import java.util.List;

/**
 * The interstitial candidate: the core presents its provider session through
 * ProviderInterstitialPresenter (or the fixed native shell), and the presenter's host events reach
 * the app's listener.
 */
final class MediationInterstitialSession extends AdapterAdCandidate<AdapterInterstitialSession>
        implements ProviderInterstitialSession, ProviderInterstitialSession.HostEvents {

    /**
     * Forwards provider events only until the candidate is destroyed.
     */
    private final NativeProviderEventRelay relay = new NativeProviderEventRelay() {
        @Override
        public boolean canRelayProviderEvent() {
            return !isCandidateDestroyed();
        }
    };
    private DirichletInterstitialAd.InterstitialAdInteractionListener listener;
    /**
     * Non-null from show until destruction; it blocks a second show of the same candidate.
     */
    private ProviderInterstitialPresenter presenter;

    MediationInterstitialSession(AdapterInterstitialSession session) {
        super(session);
        getSession().setEventSink(relay);
    }

    void setInteractionListener(DirichletInterstitialAd.InterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    void show(Activity activity) {
        // Does nothing when already presenting or when admission refuses: an invalid ad, a null,
        // finishing or destroyed Activity, or another fullscreen candidate not yet destroyed.
        if (presenter != null || !MediationShowAdmissionBridge.claimFullscreen(this, 2, activity, isValid())) return;
        effects().spaceShow(this, activity);
        presenter = ProviderInterstitialPresenter.show(activity, this, this);
    }

    @Override
    void onBeforeSessionDestroy() {
        relay.clearProviderEventSink();
        // The field is nulled before dispose, so a destroy that comes back here during disposal
        // finds nothing to dispose a second time.
        ProviderInterstitialPresenter current = presenter;
        presenter = null;
        if (current != null) current.dispose();
    }

    @Override
    public byte[] normalizedInterstitialCreative() {
        return MediationRuntimeCoreBridge.normalizeProviderCreative("interstitial", getTrackId(), getSession(), 0L);
    }

    @Override
    public FrameLayout createInterstitialRoot(Activity activity) {
        return getSession().createInterstitialRoot(activity);
    }

    @Override
    public void bindInterstitial(Activity activity, FrameLayout root, ViewGroup creativeRoot,
                                 ProviderInteractionViews views, ProviderAttributionSlots slots, ProviderEventSink sink) {
        // The core's sink is bound before the provider binds, so events the provider raises while
        // binding already reach the core.
        relay.bindProviderEventSink(sink);
        getSession().bindInterstitial(activity, root, creativeRoot, views, slots);
        onViewAcquired(creativeRoot);
    }

    @Override
    public boolean updateInterstitialInteractionViews(List<View> clickViews, List<View> creativeViews,
                                                      List<View> directDownloadViews) {
        return getSession().updateInteractionViews(clickViews, creativeViews, directDownloadViews);
    }

    @Override
    public LoadFacts interstitialLoadFacts() {
        return new LoadFacts(getRequestId(), getTrackId());
    }

    @Override
    public void releaseInterstitialProvider() {
        relay.clearProviderEventSink();
        // Detaches the sink before destroying the provider, so callbacks raised during its
        // teardown reach neither the relay nor the core.
        getSession().setEventSink(null);
        getSession().destroy();
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        DirichletInterstitialAd.InterstitialAdInteractionListener current = listener;
        if (current != null) dispatchCallback(current::onAdShow);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletInterstitialAd.InterstitialAdInteractionListener current = listener;
        if (current != null) dispatchCallback(current::onAdClick);
    }

    /** A render failure ends the interstitial for the app as a close. */
    @Override
    public void onRenderFailure(View view, int errorCode, String errorMessage) {
        super.onRenderFailure(view, errorCode, errorMessage);
        onClose();
    }

    @Override
    public void onClose() {
        DirichletInterstitialAd.InterstitialAdInteractionListener current = listener;
        // The listener is taken and cleared before dispatch, so a render failure followed by the
        // provider's own close tells the app once; a destroyed candidate tells it nothing.
        listener = null;
        if (current != null && !isCandidateDestroyed()) dispatchCallback(current::onAdClose);
        super.onClose();
    }
}
