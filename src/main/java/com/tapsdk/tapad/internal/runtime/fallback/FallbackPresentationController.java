/*
 * Drives one fallback presentation by feeding lifecycle events into a RuntimePort and applying
 * each returned EffectBatch, whose state replaces the current one and whose effects arm a
 * watchdog, render the page or end the session. start, close and destroy, along with renderer and
 * watchdog callbacks, run as tasks posted through MainDispatcher, so the mutable fields are
 * written only inside those tasks. Any failure, such as an invalid batch, a thrown dispatch or a
 * renderer error, ends in terminate. terminate delivers a single TerminalResult, destroys the
 * renderer and releases the runtime session at most once.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import com.tapsdk.tapad.internal.runtime.fallback.FallbackPresentationRuntime.DispatchException;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackPresentationRuntime.Effect;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackPresentationRuntime.EffectBatch;

public final class FallbackPresentationController {
  public enum State {
    IDLE,
    PRESENTING,
    TERMINAL;
    /**
     * Maps the runtime's numeric states 0, 1 and 2; any other value returns null, which apply
     * treats as a renderer failure.
     */
    public static State fromRust(int value) {
      switch (value) {
        case 0:
          return IDLE;
        case 1:
          return PRESENTING;
        case 2:
          return TERMINAL;
        default:
          return null;
      }
    }
  }

  public enum TerminalReason {
    CLOSED(1),
    WATCHDOG(2),
    INVALID_SPEC(3),
    ASSET_UNAVAILABLE(4),
    RENDERER_FAILED(5),
    DESTROYED(6);
    /**
     * Codes 1 to 6 are the values carried by opcode-3 effects; fromStableCode searches them
     * linearly and returns null for an unknown code.
     */
    private final int stableCode;
    TerminalReason(int stableCode) {
      this.stableCode = stableCode;
    }
    public int getStableCode() {
      return stableCode;
    }
    public static TerminalReason fromStableCode(int value) {
      for (TerminalReason reason : values()) {
        if (reason.stableCode == value) {
          return reason;
        }
      }
      return null;
    }
  }

  public static final class TerminalResult {
    private final TerminalReason reason;
    public TerminalResult(TerminalReason reason) {
      // A null reason, such as an unknown stable code yields, is reported as RENDERER_FAILED.
      this.reason = reason == null ? TerminalReason.RENDERER_FAILED : reason;
    }
    public TerminalReason getReason() {
      return reason;
    }
  }

  public interface RenderListener {
    void onClose();
    void onFailed();
  }

  public interface Renderer {
    void render(int closeDelayMs, RenderListener listener);
    void destroy();
  }

  public interface Clock {
    long currentTimeMillis();
    long elapsedRealtimeMillis();
  }

  public interface MainDispatcher {
    void post(Runnable task);
  }

  public interface Cancellable {
    void cancel();
  }

  public interface Scheduler {
    Cancellable schedule(Runnable task, long delayMillis);
  }

  public interface TerminalListener {
    void onTerminal(TerminalResult result);
  }

  private final int instanceId;
  private final int surfaceId;
  private final RuntimePort runtime;
  private final Renderer renderer;
  private final TerminalListener terminalListener;
  private final Clock clock;
  private final MainDispatcher mainDispatcher;
  private final Scheduler scheduler;
  /**
   * volatile because getState may be read from threads other than the one running the posted tasks
   * that write it.
   */
  private volatile State state = State.IDLE;
  /**
   * Elapsed-realtime stamp taken just before rendering; close measures the shown duration from it.
   */
  private long presentedAtElapsedMs;
  /**
   * Advanced on every arm and cancel; a watchdog task whose captured value no longer matches is
   * dropped.
   */
  private long watchdogGeneration;
  /**
   * This flag and the two after it make terminal delivery, renderer teardown and session release
   * each happen at most once.
   */
  private boolean terminalDelivered;
  private boolean rendererDestroyed;
  private boolean rustSessionReleased;
  private Cancellable watchdog;

  public FallbackPresentationController(int instanceId,
                                        int surfaceId,
                                        Renderer renderer,
                                        TerminalListener terminalListener,
                                        Clock clock,
                                        MainDispatcher mainDispatcher,
                                        Scheduler scheduler) {
    this(
        instanceId,
        surfaceId,
        NativeRuntimePort.INSTANCE,
        renderer,
        terminalListener,
        clock,
        mainDispatcher,
        scheduler);
  }

  public FallbackPresentationController(int instanceId,
                                        int surfaceId,
                                        RuntimePort runtime,
                                        Renderer renderer,
                                        TerminalListener terminalListener,
                                        Clock clock,
                                        MainDispatcher mainDispatcher,
                                        Scheduler scheduler) {
    // Both ids must be positive and every dependency non-null.
    if (instanceId <= 0
        || surfaceId <= 0
        || runtime == null
        || renderer == null
        || terminalListener == null
        || clock == null
        || mainDispatcher == null
        || scheduler == null) {
      throw new IllegalArgumentException("invalid fallback dependencies");
    }
    this.instanceId = instanceId;
    this.surfaceId = surfaceId;
    this.runtime = runtime;
    this.renderer = renderer;
    this.terminalListener = terminalListener;
    this.clock = clock;
    this.mainDispatcher = mainDispatcher;
    this.scheduler = scheduler;
  }

  public State getState() {
    return state;
  }

  public void start(byte[] requestSpec) {
    // Cloned now so that changes the caller makes to the array before the posted task runs do not
    // reach the runtime.
    byte[] copy = requestSpec == null ? null : requestSpec.clone();
    postToMain(
        () -> {
          // Only a start from IDLE proceeds; repeated starts and starts after a terminal result
          // are ignored.
          if (state != State.IDLE || terminalDelivered) {
            return;
          }
          try {
            EffectBatch batch =
                runtime.start(
                    instanceId, surfaceId, clock.currentTimeMillis(), copy);
            // A batch that fails validation is handled like a thrown dispatch and ends the session
            // as RENDERER_FAILED.
            if (!FallbackPresentationRuntime.validStartBatch(batch)) {
              failOpen(TerminalReason.RENDERER_FAILED);
              return;
            }
            apply(batch);
          } catch (DispatchException exception) {
            failOpen(TerminalReason.RENDERER_FAILED);
          }
        });
  }

  public void close() {
    postToMain(
        () -> {
          if (state != State.PRESENTING || terminalDelivered) {
            return;
          }
          long now = clock.elapsedRealtimeMillis();
          // A clock that went backwards gives 0 instead of a negative duration; presented at 1000
          // and now 4500 gives 3500.
          long elapsed =
              now >= presentedAtElapsedMs ? now - presentedAtElapsedMs : 0L;
          // Clamped so that a very long display cannot overflow the int parameter.
          int bounded = elapsed > Integer.MAX_VALUE
              ? Integer.MAX_VALUE
              : (int) elapsed;
          dispatch(() -> runtime.close(instanceId, surfaceId, bounded));
        });
  }

  public void pause() {}

  public void resume() {}

  public void destroy() {
    postToMain(
        () -> {
          // After a terminal result only cleanup remains; both helpers check their flags, so work
          // terminate already did is not repeated.
          if (terminalDelivered) {
            releaseRustSession();
            destroyRenderer();
            return;
          }
          // While still IDLE the controller ends locally with DESTROYED, and terminate then marks
          // the session released without calling runtime.destroy.
          if (state == State.IDLE) {
            failOpen(TerminalReason.DESTROYED);
            return;
          }
          // Otherwise the runtime decides the outcome, and its batch is applied like any other.
          dispatch(() -> runtime.destroy(instanceId, surfaceId));
        });
  }

  private void apply(EffectBatch batch) {
    State nextState = State.fromRust(batch.state);
    if (nextState == null) {
      failOpen(TerminalReason.RENDERER_FAILED);
      return;
    }
    // State is stored before the effects run, so a rendererFailed posted from armWatchdog later
    // checks against this new state.
    state = nextState;
    // Effects run in batch order: opcode 1 arms the watchdog, 2 renders and 3 ends the session
    // with the given reason.
    for (Effect effect : batch.effects) {
      switch (effect.opcode) {
        case 1:
          armWatchdog(effect.value);
          break;
        case 2:
          render(effect.value);
          break;
        case 3:
          terminate(TerminalReason.fromStableCode(effect.value));
          break;
        default:
          // An unknown opcode ends the session and skips the remaining effects.
          failOpen(TerminalReason.RENDERER_FAILED);
          return;
      }
      // Stops at the first effect that ended the session, so no later render or watchdog runs
      // after teardown.
      if (terminalDelivered) {
        break;
      }
    }
  }

  private void armWatchdog(int delayMillis) {
    cancelWatchdog();
    // Captured by the scheduled task; a cancel or re-arm changes the counter and turns that task
    // into a no-op.
    long generation = ++watchdogGeneration;
    try {
      watchdog =
          scheduler.schedule(
              () -> postToMain(() -> dispatchWatchdog(generation)),
              delayMillis);
      if (watchdog == null) {
        throw new IllegalStateException("fallback scheduler returned null");
      }
    } catch (RuntimeException exception) {
      // A scheduler that throws or returns null is reported to the runtime as a renderer failure
      // instead of ending the session locally.
      rendererFailed();
    }
  }

  private void dispatchWatchdog(long generation) {
    if (generation != watchdogGeneration || terminalDelivered) {
      return;
    }
    dispatch(() -> runtime.watchdog(instanceId, surfaceId));
  }

  private void render(int closeDelayMs) {
    // Stamped before the renderer is called, so the duration sent by close covers the whole time
    // the page was shown.
    presentedAtElapsedMs = clock.elapsedRealtimeMillis();
    try {
      renderer.render(
          closeDelayMs,
          new RenderListener() {
            @Override public void onClose() {
              // Routed through close, so a renderer-reported close gets the same posting and state
              // checks as an external one.
              FallbackPresentationController.this.close();
            }

            @Override public void onFailed() {
              rendererFailed();
            }
          });
    } catch (RuntimeException exception) {
      rendererFailed();
    }
  }

  private void rendererFailed() {
    // Deferred through postToMain instead of dispatching inline, and ignored unless the session is
    // still presenting.
    postToMain(() -> {
      if (state != State.PRESENTING || terminalDelivered) {
        return;
      }
      dispatch(
          () -> runtime.rendererFailed(instanceId, surfaceId));
    });
  }

  private void dispatch(RuntimeCall call) {
    try {
      // Every runtime result goes back through apply, so follow-up state and effects are handled
      // in one place.
      apply(call.call());
    } catch (DispatchException exception) {
      failOpen(TerminalReason.RENDERER_FAILED);
    }
  }

  private void failOpen(TerminalReason reason) {
    terminate(reason == null ? TerminalReason.RENDERER_FAILED : reason);
  }

  private void terminate(TerminalReason reason) {
    // The flag is checked and set first, so re-entrant calls from renderer.destroy or the listener
    // deliver nothing more.
    if (terminalDelivered) {
      return;
    }
    terminalDelivered = true;
    state = State.TERMINAL;
    cancelWatchdog();
    destroyRenderer();
    // A DESTROYED terminal comes from the runtime releasing the session itself.
    if (reason == TerminalReason.DESTROYED) {
      rustSessionReleased = true;
    } else {
      releaseRustSession();
    }
    // Listener exceptions are swallowed; cleanup has already finished and the state is final.
    try {
      terminalListener.onTerminal(new TerminalResult(reason));
    } catch (RuntimeException ignored) {
    }
  }

  private void cancelWatchdog() {
    // Advanced even when no task is pending, so a watchdog that already fired and waits in the
    // main queue is dropped.
    watchdogGeneration++;
    Cancellable current = watchdog;
    // Cleared before cancel, so a cancel that throws still leaves no stale handle.
    watchdog = null;
    if (current != null) {
      try {
        current.cancel();
      } catch (RuntimeException ignored) {
      }
    }
  }

  private void destroyRenderer() {
    if (!rendererDestroyed) {
      rendererDestroyed = true;
      try {
        renderer.destroy();
      } catch (RuntimeException ignored) {
        // Renderer cleanup is best effort during terminal release.
      }
    }
  }

  private void releaseRustSession() {
    if (!rustSessionReleased) {
      rustSessionReleased = true;
      try {
        // The returned batch is discarded; its effects are not applied during release.
        runtime.destroy(instanceId, surfaceId);
      } catch (DispatchException ignored) {
      }
    }
  }

  private void postToMain(Runnable task) {
    try {
      // If posting throws, the task is dropped and the caller gets no error.
      mainDispatcher.post(task);
    } catch (RuntimeException ignored) {
    }
  }

  public interface RuntimeCall {
    EffectBatch call() throws DispatchException;
  }

  public interface RuntimePort {
    EffectBatch start(int instanceId,
                      int surfaceId,
                      long unixTimeMillis,
                      byte[] requestSpec) throws DispatchException;
    EffectBatch close(int instanceId,
                      int surfaceId,
                      int elapsedMillis) throws DispatchException;
    EffectBatch watchdog(int instanceId, int surfaceId)
        throws DispatchException;
    EffectBatch rendererFailed(int instanceId, int surfaceId)
        throws DispatchException;
    EffectBatch destroy(int instanceId, int surfaceId)
        throws DispatchException;
  }

  public static final class NativeRuntimePort implements RuntimePort {
    /**
     * Default port used by the seven-argument constructor; each method forwards to the matching
     * static FallbackPresentationRuntime call.
     */
    static final NativeRuntimePort INSTANCE =
        new NativeRuntimePort();

    private NativeRuntimePort() {}

    @Override
    public EffectBatch start(int instanceId,
                             int surfaceId,
                             long unixTimeMillis,
                             byte[] requestSpec) throws DispatchException {
      return FallbackPresentationRuntime.start(
          instanceId, surfaceId, unixTimeMillis, requestSpec);
    }

    @Override
    public EffectBatch close(int instanceId,
                             int surfaceId,
                             int elapsedMillis) throws DispatchException {
      return FallbackPresentationRuntime.close(
          instanceId, surfaceId, elapsedMillis);
    }

    @Override
    public EffectBatch watchdog(int instanceId, int surfaceId)
        throws DispatchException {
      return FallbackPresentationRuntime.watchdog(instanceId, surfaceId);
    }

    @Override
    public EffectBatch rendererFailed(int instanceId, int surfaceId)
        throws DispatchException {
      return FallbackPresentationRuntime.rendererFailed(
          instanceId, surfaceId);
    }

    @Override
    public EffectBatch destroy(int instanceId, int surfaceId)
        throws DispatchException {
      return FallbackPresentationRuntime.destroy(instanceId, surfaceId);
    }
  }
}
