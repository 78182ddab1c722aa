package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The core runtime: its own task queue, the loaded core modules, the ad surfaces registered for
 * each core ad instance, and the host services the core drives (video playback). Its videos and
 * web creatives pause while the app is in the background.
 */
public final class DirichletRuntime implements AndroidLifecycleHost.AppStateListener {

    public interface ModuleLoadCallback {
        void onSuccess(WasmModule module);

        void onError(Exception exception);
    }

    /** A surface the core may present an ad instance on. */
    public static final class AdSurface {
        public final WasmModule module;
        public final AdCallbackListener listener;
        public final Object host;
        public final Activity activity;

        AdSurface(WasmModule module, AdCallbackListener listener, Object host, Activity activity) {
            this.module = module;
            this.listener = listener;
            this.host = host;
            this.activity = activity;
        }
    }

    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    private final Handler queue;
    private final Map<String, WasmModule> modules = new ConcurrentHashMap<>();
    private final Map<Integer, AdSurface> surfaces = new ConcurrentHashMap<>();
    private final Map<Integer, DirichletCreativeView> creativeViews = new ConcurrentHashMap<>();
    private volatile Context context;
    private VideoPlayer videoPlayer;

    private DirichletRuntime() {
        HandlerThread thread = new HandlerThread("DirichletRuntime");
        thread.setDaemon(true);
        thread.start();
        queue = new Handler(thread.getLooper());
    }

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    /** Binds the runtime to the app. */
    public synchronized void init(Context appContext) {
        if (appContext != null) {
            context = appContext.getApplicationContext();
            AndroidLifecycleHost.getInstance().addAppStateListener(this);
        }
    }

    @Override
    public synchronized void onAppBackground() {
        if (videoPlayer != null) videoPlayer.pauseAll();
        for (DirichletCreativeView view : creativeViews.values()) view.onHostPause();
    }

    @Override
    public synchronized void onAppForeground() {
        if (videoPlayer != null) videoPlayer.resumeAll();
        for (DirichletCreativeView view : creativeViews.values()) view.onHostResume();
    }

    public boolean isReady() {
        return context != null;
    }

    public Context getContext() {
        return context;
    }

    public boolean isOnRuntimeQueue() {
        return Looper.myLooper() == queue.getLooper();
    }

    /** Returns false when the queue can't take the task. */
    public boolean runOnRuntimeQueue(Runnable task) {
        return task != null && queue.post(task);
    }

    /**
     * Loads the named module from its bundle on the runtime queue; a module is loaded once and then
     * shared. The callback runs on the runtime queue.
     */
    public void loadModuleFromBundle(String name, String bundlePath, String namespace, ModuleLoadCallback callback) {
        boolean queued = isReady() && runOnRuntimeQueue(() -> {
            WasmModule module;
            try {
                module = modules.computeIfAbsent(name, key -> new WasmModule(this, bundlePath, namespace));
            } catch (RuntimeException error) {
                callback.onError(error);
                return;
            }
            callback.onSuccess(module);
        });
        if (!queued) {
            callback.onError(new IllegalStateException("Dirichlet runtime is not ready"));
        }
    }

    /** The loaded module of that name, or null. */
    public WasmModule getModule(String name) {
        return modules.get(name);
    }

    public void registerAdSurface(int instanceId, WasmModule module, AdCallbackListener listener, Object host) {
        registerAdSurface(instanceId, module, listener, host, null);
    }

    public void registerAdSurface(int instanceId, WasmModule module, AdCallbackListener listener, Object host,
                                  Activity activity) {
        surfaces.put(instanceId, new AdSurface(module, listener, host, activity));
    }

    public AdSurface surface(int instanceId) {
        return surfaces.get(instanceId);
    }

    void unregisterAdSurface(int instanceId) {
        surfaces.remove(instanceId);
    }

    public void triggerPause(int instanceId) {
        AdSurface surface = surfaces.get(instanceId);
        if (surface != null) surface.module.onLifecycle(instanceId, true);
        DirichletCreativeView view = creativeViews.get(instanceId);
        if (view != null) view.onHostPause();
    }

    public void triggerResume(int instanceId) {
        AdSurface surface = surfaces.get(instanceId);
        if (surface != null) surface.module.onLifecycle(instanceId, false);
        DirichletCreativeView view = creativeViews.get(instanceId);
        if (view != null) view.onHostResume();
    }

    /** A web creative surface for the instance; it replaces any earlier one. */
    public DirichletCreativeView createCreativeView(Context viewContext, int instanceId, int surfaceId) {
        DirichletCreativeView view = new DirichletCreativeView(viewContext, this, instanceId, surfaceId);
        DirichletCreativeView old = creativeViews.put(instanceId, view);
        if (old != null) old.destroy();
        return view;
    }

    void releaseCreativeView(int instanceId) {
        DirichletCreativeView view = creativeViews.remove(instanceId);
        if (view != null) view.destroy();
    }

    /** Hands a web creative's message to the core module presenting that instance. */
    public void dispatchCreativeWebEvent(int instanceId, int surfaceId, String message) {
        AdSurface surface = surfaces.get(instanceId);
        if (surface != null) surface.module.onCreativeWebEvent(instanceId, surfaceId, message);
    }

    /** The one video player the core plays video creatives through. */
    public synchronized VideoPlayer getVideoPlayer() {
        if (videoPlayer == null) {
            videoPlayer = new VideoPlayer(context);
        }
        return videoPlayer;
    }
}
