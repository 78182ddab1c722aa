/*
 * Wraps one adapter reward session as a mediation candidate and sends each provider event (show,
 * click, reward, close) through MediationRuntimeCoreBridge as a JSON fact. The bridge answers with
 * JSON commands, and those decide whether local effects and the app's RewardAdInteractionListener
 * run. The constructor fixes one of two modes. In the provider-hosted mode the adapter shows
 * itself and an exit guard presenter decides the final close. In the core-rendered mode the inner
 * NativeCoreSession receives provider events and builds the fullscreen surface for a
 * ProviderRewardPresenter. Close handling ends by destroying the candidate when the bridge sends a
 * dispose command or reports an error.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;

import java.util.List;

import org.json.JSONObject;

final class MediationRewardSession extends AdapterAdCandidate<AdapterRewardSession>
        implements ProviderRewardSession.HostEvents {
    /**
     * Delay handed to scheduleIoniaWindowEnd when a provider-hosted session reports its close.
     */
    private static final long IONIA_PROVIDER_CLOSE_GRACE_MS = 500L;
    /**
     * Created eagerly so the constructor can install it as the event sink, but it is the sink only
     * for core-rendered sessions.
     */
    private final NativeCoreSession coreSession = new NativeCoreSession();
    /**
     * The constructor guarantees exactly one of this field and nativeSession is non-null. Later
     * code picks its mode by null-checking them.
     */
    private final AdapterHostedRewardSession hostedSession;
    private final AdapterNativeRewardSession nativeSession;
    /**
     * Set only by showRewardVideoAd on the core-rendered path, and released in
     * onBeforeSessionDestroy.
     */
    private ProviderRewardPresenter providerPresenter;
    /**
     * Set only for provider-hosted sessions. takeExitGuardPresenter and disposeExitGuard both
     * clear it, so a guard is handed off or disposed at most once.
     */
    private ProviderExitGuardPresenter exitGuardPresenter;
    /**
     * Each use copies this into a local before the null check. The lambda given to
     * dispatchCallback then keeps that listener even if cleanupTerminalSession clears the field
     * afterwards.
     */
    private DirichletRewardVideoAd.RewardAdInteractionListener interactionListener;

    public MediationRewardSession(AdapterRewardSession session) {
        super(session);
        hostedSession = session instanceof AdapterHostedRewardSession ? (AdapterHostedRewardSession) session : null;
        nativeSession = session instanceof AdapterNativeRewardSession
                ? (AdapterNativeRewardSession) session : null;
        // A session is either presented by the provider itself or rendered through the core, never both.
        if ((hostedSession == null) == (nativeSession == null)) {
            throw new IllegalArgumentException("Reward session must expose exactly one presentation capability");
        }
        // Hosted sessions deliver provider events straight to this candidate. Core-rendered
        // sessions deliver them to coreSession, the relay built on NativeProviderEventRelay.
        getSession().setEventSink(nativeSession == null ? this : coreSession);
    }

    @Override
    public void onShow(View view) {
        // The hosted window opens before the bridge answers, so it opens even when the bridge
        // rejects the show.
        if (hostedSession != null) {
            beginIoniaWindow();
        }
        // The action runs only if the bridge answers with an onAdShow command carrying a payload
        // while the candidate is alive. It then runs base show handling, the exit guard notice and
        // the listener callback, in that order.
        resolveSimpleCallback("show", "onAdShow", () -> {
            super.onShow(view);
            onOriginalProviderShown();
            DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(() -> listener.onAdShow());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The exit guard hears every click, before and regardless of the bridge's answer.
        if (exitGuardPresenter != null) {
            exitGuardPresenter.onProviderClicked();
        }
        MediationRuntimeCoreBridge.resolveRewardCallback(callbackFact("click"), command -> {
            if (isCandidateDestroyed()) {
                return;
            }
            // The bridge may answer a click in one of two ways. The marker command only records a
            // declared click with argument 1. onAdClick runs base click handling and notifies the
            // listener. Any other command is ignored.
            if (isCommand(command, "recordIoniaClickMarker")) {
                markIoniaDeclaredClick(1);
            } else if (isCommand(command, "onAdClick")) {
                super.onClick(view);
                DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
                if (listener != null) {
                    dispatchCallback(() -> listener.onAdClick());
                }
            }
        });
    }

    @Override
    public void onCreativeClick(View view) {
        // Creative clicks go through exactly the same bridge round trip as ordinary clicks.
        onClick(view);
    }

    @Override
    public void onRewardVerified(boolean rewardVerified, int rewardAmount, String rewardName,
                                 int errorCode, String errorMessage, String rewardSource) {
        // Null strings become "", so the fact always carries all six reward fields. Any throwable
        // from building the fact or calling the bridge is swallowed, and such an event then
        // produces no reward callback.
        try {
            MediationRuntimeCoreBridge.resolveRewardCallback(
                    callbackFact("reward")
                            .put("success", rewardVerified)
                            .put("amount", rewardAmount)
                            .put("name", safe(rewardName))
                            .put("code", errorCode)
                            .put("message", safe(errorMessage))
                            .put("reward_source", safe(rewardSource)),
                    command -> applyRewardCommand(command));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onRewardVerify(boolean rewardVerified, int rewardAmount, String rewardName,
                               int errorCode, String errorMessage) {
        // The five-argument form reports an empty reward source.
        onRewardVerified(rewardVerified, rewardAmount, rewardName, errorCode, errorMessage, "");
    }

    @Override
    public void onClose() {
        // Core-rendered sessions skip touch observation and the exit guard and resolve the final
        // close directly.
        if (hostedSession == null) {
            resolveFinalClose();
            return;
        }
        // Provider-hosted close: end touch observation and let the exit guard decide the final close.
        IoniaProviderTouchObserver.get().end(this);
        scheduleIoniaWindowEnd(IONIA_PROVIDER_CLOSE_GRACE_MS);
        // The close takes two steps. An evaluateProviderClose answer hands off to the exit guard,
        // which later triggers the close fact in resolveFinalClose. A dispose command or a bridge
        // error destroys the candidate at once, and no onAdClose reaches the listener.
        MediationRuntimeCoreBridge.resolveRewardCallback(callbackFact("provider_close"),
                new MediationRuntimeCoreBridge.RewardCallbackCommandReceiver() {
                    @Override
                    public void onCommand(JSONObject command) {
                        // Dispose is honored before the destroyed check because
                        // cleanupTerminalSession already returns early on a destroyed candidate.
                        if (isCommand(command, "disposeRewardSession")) {
                            cleanupTerminalSession();
                            return;
                        }
                        if (isCandidateDestroyed() || !isCommand(command, "evaluateProviderClose")) {
                            return;
                        }
                        evaluateProviderClose();
                    }

                    @Override
                    public void onError(int code) {
                        cleanupTerminalSession();
                    }
                });
    }

    @Override
    public void onPresentationStarted(Activity activity) {
        // The core-rendered path fires the codebit show effect here, once the presentation reports
        // its Activity. The hosted path fires it inside showRewardVideoAd before calling show.
        effects().codebitShow(this, activity);
    }

    @Override
    public void onBeforeSessionDestroy() {
        // Detaching the relay sink first stops provider events from being relayed while the guard
        // and presenter are torn down.
        coreSession.clearProviderEventSink();
        disposeExitGuard();
        // The field is cleared before dispose, so a repeated destroy finds null and cannot dispose
        // the presenter twice.
        ProviderRewardPresenter presenter = providerPresenter;
        providerPresenter = null;
        if (presenter != null) {
            presenter.dispose();
        }
    }

    public void setRewardAdInteractionListener(DirichletRewardVideoAd.RewardAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        // Admission is decided by claimFullscreen from this candidate, the argument 1, the
        // activity and current validity. A refused claim makes the call a no-op.
        if (!MediationShowAdmissionBridge.claimFullscreen(this, 1, activity, isValid())) {
            return;
        }
        ProviderRewardLoadFacts loadFacts = buildRewardLoadFacts();
        if (hostedSession != null) {
            // The guard is prepared before the space-show effect and before the provider shows, so
            // onShow and onClick already find it.
            exitGuardPresenter = ProviderExitGuardPresenter.prepare(activity, loadFacts, this);
        }
        effects().spaceShow(this, activity);
        if (nativeSession != null) {
            // The presenter drives the surface through coreSession, so the codebit effect arrives
            // later via onPresentationStarted.
            providerPresenter = ProviderRewardPresenter.show(activity, coreSession, this, loadFacts);
            return;
        }
        effects().codebitShow(this, activity);
        // hostedSession cannot be null here, because nativeSession was null and the constructor
        // demands exactly one of them.
        hostedSession.show(activity);
    }

    @Override
    public boolean usesProviderFullscreenSurface() {
        return hostedSession != null;
    }

    private void applyRewardCommand(JSONObject command) {
        // A reward is applied only when every field is present with the expected JSON type,
        // including the top-level submit_reward_verification flag. Otherwise the reward is dropped
        // without any callback.
        if (isCandidateDestroyed() || !isCommand(command, "onRewardVerify")) {
            return;
        }
        JSONObject payload = command.optJSONObject("payload");
        Object successObject = payload == null ? null : payload.opt("success");
        Object amountObject = payload == null ? null : payload.opt("amount");
        Object nameObject = payload == null ? null : payload.opt("name");
        Object codeObject = payload == null ? null : payload.opt("code");
        Object messageObject = payload == null ? null : payload.opt("message");
        Object rewardSourceObject = payload == null ? null : payload.opt("reward_source");
        Object submitReward = command.opt("submit_reward_verification");
        if (!(successObject instanceof Boolean)
                || !(amountObject instanceof Number)
                || !(nameObject instanceof String)
                || !(codeObject instanceof Number)
                || !(messageObject instanceof String)
                || !(rewardSourceObject instanceof String)
                || !(submitReward instanceof Boolean)) {
            return;
        }
        // Numbers are widened to long first so out-of-range values are rejected instead of
        // wrapping. For example, amount 3000000000 fails the check, while 10.7 becomes 10 through
        // longValue truncation.
        long amount = ((Number) amountObject).longValue();
        long code = ((Number) codeObject).longValue();
        if (amount < Integer.MIN_VALUE || amount > Integer.MAX_VALUE
                || code < Integer.MIN_VALUE || code > Integer.MAX_VALUE) {
            return;
        }
        boolean success = (boolean) successObject;
        int rewardAmount = (int) amount;
        int errorCode = (int) code;
        String rewardName = (String) nameObject;
        String message = (String) messageObject;
        effects().onRewardVerify(
                this,
                success,
                rewardAmount,
                rewardName,
                errorCode,
                message,
                (String) rewardSourceObject
        );
        // Verification is submitted only when the bridge asks for it, after the local effects and
        // before the listener. The listener never receives the reward source.
        if ((boolean) submitReward) {
            MediationControlBridge.submitRewardVerification(getTrackId());
        }
        DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
        if (listener != null) {
            dispatchCallback(() -> listener.onRewardVerify(
                    success,
                    rewardAmount,
                    rewardName,
                    errorCode,
                    message
            ));
        }
    }

    private ProviderRewardLoadFacts buildRewardLoadFacts() {
        return new ProviderRewardLoadFacts(getRequestId(), getTrackId());
    }

    /**
     * A failure from put is swallowed and the fact may come back partial. A null track id is sent
     * as "".
     */
    private JSONObject callbackFact(String event) {
        JSONObject fact = new JSONObject();
        try {
            fact.put("track_id", safe(getTrackId()));
            fact.put("event", safe(event));
        } catch (Throwable ignored) {
        }
        return fact;
    }

    /**
     * A command matches only on an exact name and a non-null payload object. A correctly named
     * command without a payload is therefore ignored.
     */
    private static boolean isCommand(JSONObject command, String expectedName) {
        return command != null
                && expectedName.equals(command.optString("name", ""))
                && command.optJSONObject("payload") != null;
    }

    private void evaluateProviderClose() {
        Runnable finish = () -> resolveFinalClose();
        // Taking the guard clears the field, so a second provider close cannot give the finish
        // action to the same guard. With no guard, the close resolves immediately.
        ProviderExitGuardPresenter guard = takeExitGuardPresenter();
        if (guard != null) {
            guard.onProviderClosed(finish);
        } else {
            finish.run();
        }
    }

    private void resolveFinalClose() {
        MediationRuntimeCoreBridge.resolveRewardCallback(callbackFact("close"),
                new MediationRuntimeCoreBridge.RewardCallbackCommandReceiver() {
                    @Override
                    public void onCommand(JSONObject command) {
                        // Dispose outranks the destroyed check, as in the provider_close receiver.
                        if (isCommand(command, "disposeRewardSession")) {
                            cleanupTerminalSession();
                            return;
                        }
                        if (isCandidateDestroyed() || !isCommand(command, "onAdClose")) {
                            return;
                        }
                        // Close effects run before the listener's onAdClose is dispatched.
                        dispatchCloseEffects();
                        DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
                        if (listener != null) {
                            dispatchCallback(() -> listener.onAdClose());
                        }
                    }

                    @Override
                    public void onError(int code) {
                        cleanupTerminalSession();
                    }
                });
    }

    /**
     * Used for events whose only accepted answer is one named command. Other commands, and any
     * answer after destroy, skip the action.
     */
    private void resolveSimpleCallback(String eventName, String commandName, Runnable action) {
        MediationRuntimeCoreBridge.resolveRewardCallback(callbackFact(eventName), command -> {
            if (!isCandidateDestroyed() && isCommand(command, commandName)) {
                action.run();
            }
        });
    }

    private byte[] normalizedRewardCreative() {
        // requireNativeSession throws IllegalStateException for provider-hosted sessions, so only
        // the core-rendered path may reach this.
        return MediationRuntimeCoreBridge.normalizeProviderCreative(
                "reward",
                resolveCreativeId(),
                requireNativeSession(),
                0L
        );
    }

    private void onOriginalProviderShown() {
        ProviderExitGuardPresenter guard = exitGuardPresenter;
        if (guard != null) {
            guard.onProviderShown();
        }
    }

    private void cleanupTerminalSession() {
        if (isCandidateDestroyed()) {
            return;
        }
        // The listener is cleared before destroy so no later dispatch reaches the app. The early
        // return keeps destroy from running twice.
        interactionListener = null;
        destroy();
    }

    private void disposeExitGuard() {
        ProviderExitGuardPresenter guard = exitGuardPresenter;
        exitGuardPresenter = null;
        if (guard != null) {
            guard.dispose();
        }
    }

    private ProviderExitGuardPresenter takeExitGuardPresenter() {
        ProviderExitGuardPresenter guard = exitGuardPresenter;
        exitGuardPresenter = null;
        return guard;
    }

    private String resolveCreativeId() {
        // The id falls back in order: a String track_id in the extra info, then the track id, then
        // the request id. For example, with no extra track_id, an empty track id and request id
        // "r1", the result is "r1". If all three are empty, the result is "reward-" plus the hex
        // identity hash.
        Object trackId = getDirichletExtraInfo().get("track_id");
        String creativeId = trackId instanceof String ? (String) trackId : "";
        if (creativeId.isEmpty()) {
            creativeId = safe(getTrackId());
        }
        if (creativeId.isEmpty()) {
            creativeId = safe(getRequestId());
        }
        return creativeId.isEmpty()
                ? "reward-" + Integer.toHexString(System.identityHashCode(this))
                : creativeId;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Guards the calls that need an adapter able to render through the core.
     */
    private AdapterNativeRewardSession requireNativeSession() {
        AdapterNativeRewardSession session = nativeSession;
        if (session == null) {
            throw new IllegalStateException("Reward session is not Core-hosted");
        }
        return session;
    }

    /**
     * The reward presenter calls these to build the root, bind views, mute video and release the
     * provider. Provider events are relayed only while the outer candidate is alive.
     */
    public final class NativeCoreSession extends NativeProviderEventRelay
            implements ProviderRewardSession {
        private AdapterNativeFullscreenBinding surfaceBinding;

        private NativeCoreSession() {
        }

        @Override
        public FrameLayout createRewardRoot(Activity activity) {
            return requireNativeSession().createActivityRoot(activity);
        }

        @Override
        public void bindReward(Activity activity, FrameLayout root, ViewGroup attachedView,
                               List<View> clickViews, ProviderAttributionSlots slots,
                               ProviderEventSink sink) {
            bindProviderEventSink(sink);
            // Rebinding releases the previous binding first, so at most one surface binding is
            // live.
            if (surfaceBinding != null) {
                surfaceBinding.release();
            }
            surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
                    root,
                    attachedView,
                    clickViews,
                    slots
            );
            requireNativeSession().bind(activity, surfaceBinding);
        }

        @Override
        public void bindReward(Activity activity, FrameLayout root, ViewGroup attachedView,
                               ProviderInteractionViews views,
                               ProviderAttributionSlots slots, ProviderEventSink sink) {
            bindProviderEventSink(sink);
            if (surfaceBinding != null) {
                surfaceBinding.release();
            }
            // Null views are replaced by a set of three null lists, so the binding still gets its
            // click, creative and direct-download arguments.
            ProviderInteractionViews normalized = views != null
                    ? views
                    : new ProviderInteractionViews(null, null, null);
            surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
                    root,
                    attachedView,
                    normalized.getClickViews(),
                    normalized.getCreativeViews(),
                    normalized.getDirectDownloadViews(),
                    slots
            );
            requireNativeSession().bind(activity, surfaceBinding);
        }

        @Override
        public boolean updateRewardInteractionViews(List<View> clickViews,
                                                    List<View> creativeViews,
                                                    List<View> directDownloadViews) {
            return requireNativeSession().updateFullscreenInteractionViews(
                    clickViews,
                    creativeViews,
                    directDownloadViews
            );
        }

        @Override
        public boolean updateRewardCreativeViews(List<View> creativeViews) {
            return requireNativeSession().updateFullscreenCreativeViews(creativeViews);
        }

        @Override
        public void setRewardVideoMuted(boolean muted) {
            AdapterNativeRewardSession session = requireNativeSession();
            // A mute request is dropped silently when the adapter lacks mute control.
            if (session.supportsVideoMuteControl()) {
                session.setVideoMuted(muted);
            }
        }

        @Override
        public byte[] normalizedRewardCreative() {
            return MediationRewardSession.this.normalizedRewardCreative();
        }

        @Override
        public void onProviderViewAcquired(View view) {
            MediationRewardSession.this.onViewAcquired(view);
        }

        @Override
        public void releaseRewardProvider() {
            // Releasing runs in this order: stop relaying, release the surface binding, detach the
            // adapter's sink, then destroy the adapter session.
            clearProviderEventSink();
            if (surfaceBinding != null) {
                surfaceBinding.release();
                surfaceBinding = null;
            }
            MediationRewardSession.this.getSession().setEventSink(null);
            MediationRewardSession.this.getSession().destroy();
        }

        @Override
        public boolean canRelayProviderEvent() {
            // Relaying stops as soon as the outer candidate is destroyed.
            return !MediationRewardSession.this.isCandidateDestroyed();
        }
    }
}
