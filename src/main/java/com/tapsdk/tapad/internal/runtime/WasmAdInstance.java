package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One ad instance inside a core module. The module holds it until it is disposed, so callers keep
 * only a weak reference. Its callbacks reach the listener on the main thread, and stop at dispose.
 */
public final class WasmAdInstance {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final WasmModule module;
    private final int instanceId;
    private final AdCallbackListener callback;
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    WasmAdInstance(WasmModule module, int instanceId, AdCallbackListener callback) {
        this.module = module;
        this.instanceId = instanceId;
        this.callback = callback;
    }

    public static WeakReference<WasmAdInstance> create(WasmModule module, AdCallbackListener callback) {
        return new WeakReference<>(module == null || callback == null ? null : module.createInstance(callback));
    }

    public int instanceId() {
        return instanceId;
    }

    public WasmModule module() {
        return module;
    }

    public boolean isDisposed() {
        return disposed.get();
    }

    /** Releases the instance in the module and its surface; later calls do nothing. */
    public void dispose() {
        if (disposed.compareAndSet(false, true)) {
            module.disposeInstance(this);
            DirichletRuntime.getInstance().unregisterAdSurface(instanceId);
        }
    }

    /** Delivers one core callback to the listener on the main thread. */
    void deliver(String event, String payload) {
        MAIN.post(() -> {
            if (!disposed.get()) {
                callback.onCallback(event, payload);
            }
        });
    }
}
