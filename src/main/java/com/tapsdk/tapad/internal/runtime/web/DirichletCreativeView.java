/*
 * Hosts one web creative at a time inside a FrameLayout, rebuilding it whenever a different
 * package config arrives. setPackageConfig hands the JSON to a single-thread executor. There
 * prepare checks the config's identity, reads a bounded local archive, opens it through
 * DirichletCreativePackage and builds the bridge context, then posts mount back to the main
 * thread. Every async step compares its token with the shared generation counter, so work for an
 * older config or a destroyed view is dropped. Preparation failures go to the runtime as
 * creative.host_error messages, and a mounted WebView stays invisible until the creative reports
 * ready.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class DirichletCreativeView extends FrameLayout {
  /**
   * Hard cap of 32 MiB; a config's maximum_archive_bytes can lower it but never raise it.
   */
  private static final int MAX_ARCHIVE_BYTES = 32 * 1024 * 1024;
  private final DirichletRuntime runtime;
  private final int instanceId;
  private final int surfaceId;
  /**
   * Package-private Handler used to return from the io thread and the bridge listener to the UI
   * thread.
   */
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Being single-threaded, prepare calls run one at a time in submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  // Bumped on every new config and on destroy; stale async work compares against it.
  private final AtomicInteger generation = new AtomicInteger();
  /**
   * Volatile because isCurrent reads it from the io thread as well as the main thread.
   */
  private volatile boolean destroyed;
  /**
   * Volatile because mount reads it to seed media_muted in the creative context.
   */
  private volatile boolean webMediaMuted;
  /**
   * Holds the last accepted config so that resending the identical string does nothing.
   */
  private String currentConfig;
  private DirichletCreativeWebBridge bridge;
  WebView webView;

  public DirichletCreativeView(Context context, DirichletRuntime runtime, int instanceId,
      int surfaceId) {
    super(context);
    this.runtime = runtime;
    this.instanceId = instanceId;
    this.surfaceId = surfaceId;
    setClipChildren(true);
    setBackgroundColor(0xff000000);
  }

  public void setPackageConfig(final String config) {
    if (destroyed || config == null || config.isEmpty() || config.equals(currentConfig)) return;
    currentConfig = config;
    // If configs A then B arrive, A gets token 1 and B token 2; when A's prepare finishes later,
    // isCurrent(1) is false and its result is discarded.
    final int token = generation.incrementAndGet();
    // Hides the old creative while the new package is prepared off the main thread.
    if (webView != null) webView.setVisibility(View.INVISIBLE);
    io.execute(() -> prepare(config, token));
  }

  private void prepare(String config, int token) {
    // A fresh nonce and session id per attempt, so success context and error messages for one
    // attempt share the same pair.
    final String nonce = "n-" + UUID.randomUUID();
    final String sessionId = "s-" + UUID.randomUUID();
    String key = "";
    try {
      JSONObject root = new JSONObject(config);
      // Missing instance_id or surface_id default to -1, which fails the match unless the view
      // itself was built with -1.
      if (!"web-creative-host/v1".equals(root.optString("contract"))
          || root.optInt("instance_id", -1) != instanceId
          || root.optInt("surface_id", -1) != surfaceId) {
        throw new Exception("WEB_CREATIVE_SURFACE_IDENTITY_MISMATCH");
      }
      JSONObject descriptor = root.getJSONObject("package");
      key = descriptor.getString("creative_key");
      String entrypoint = descriptor.getString("entrypoint");
      final DirichletCreativePackage pkg = DirichletCreativePackage.openVerifiedArchive(
          readRustOwnedArchive(descriptor.getString("archive_uri"),
              descriptor.optInt("maximum_archive_bytes", MAX_ARCHIVE_BYTES)),
          entrypoint);
      // Round-trips through a string to get a separate copy, so the puts below do not change root.
      JSONObject context = new JSONObject(root.getJSONObject("context").toString());
      context.put("bridge_version", "web-creative-bridge/v1");
      context.put("nonce", nonce);
      context.put("session_id", sessionId);
      context.put("creative_key", key);
      context.put("package_hash", descriptor.getString("package_hash"));
      context.put("allowed_actions", root.optJSONArray("allowed_actions"));
      // Empty entries are dropped and duplicates collapse, because jsonStrings builds a set.
      Set<String> allowedEvents = jsonStrings(root.optJSONArray("allowed_events"));
      context.put("allowed_events", new JSONArray(allowedEvents));
      context.put("telemetry_schema", root.optJSONObject("telemetry_schema"));
      context.put("network_policy", root.optJSONObject("network_policy"));
      // Rechecked on the main thread because a newer config or destroy may land between this post
      // and its run.
      main.post(() -> {
          if (isCurrent(token)) mount(pkg, context, allowedEvents, root, token);
      });
    } catch (Throwable t) {
      // Only the current attempt reports errors; the exception message becomes the reason, with a
      // fixed code when it has none.
      if (isCurrent(token)) {
        dispatchHostError(key, nonce, sessionId,
            t.getMessage() == null ? "WEB_CREATIVE_HOST_PREPARE_FAILED" : t.getMessage());
      }
    }
  }

  private void mount(
      DirichletCreativePackage pkg,
      JSONObject context,
      Set<String> allowedEvents,
      JSONObject root,
      int token) {
    destroyMountedWebView();
    // Read on the main thread at mount time, so a mute change made during preparation is still
    // picked up.
    try { context.put("media_muted", webMediaMuted); } catch (Throwable ignored) {}
    WebView created = new WebView(getContext());
    created.setVisibility(View.INVISIBLE);
    addView(created, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    DirichletCreativeWebBridge mounted = bridge = new DirichletCreativeWebBridge(runtime, instanceId, surfaceId, context, allowedEvents,
        jsonStrings(root.optJSONArray("allowed_actions")), new DirichletCreativeWebBridge.Listener() {
          @Override public void onAccepted(JSONObject message) {
            // Reveal the WebView only once the creative reports ready and is still the mounted one.
            if ("creative.ready".equals(message.optString("type")) && isCurrent(token)) {
                main.post(() -> {
                    // The identity check stops a late ready message from revealing a WebView that
                    // a later mount has already replaced.
                    if (isCurrent(token) && created == webView) created.setVisibility(View.VISIBLE);
                });
            }
          }
          @Override public void onRejected(String code, String reason) {}
        });
    // Set before loading so that pause, resume and mute calls reach the new WebView.
    webView = created;
    pkg.loadInto(created, mounted, networkPolicy(root));
  }

  private static JSONObject networkPolicy(JSONObject root) {
    JSONObject policy = root.optJSONObject("network_policy");
    return policy == null ? new JSONObject() : policy;
  }

  final boolean isCurrent(int token) {
    // With generation at 3, token 3 is current and token 2 is not; after destroy nothing is
    // current.
    return !destroyed && generation.get() == token;
  }

  private void destroyMountedWebView() {
    // The bridge is detached before its WebView is torn down.
    if (bridge != null) { bridge.detach(); bridge = null; }
    WebView old = webView;
    if (old != null) {
      // The field is cleared first so that pause, resume and mute calls no longer reach the
      // WebView being destroyed.
      webView = null;
      removeView(old);
      old.stopLoading();
      old.loadUrl("about:blank");
      old.removeAllViews();
      old.destroy();
    }
  }

  public void destroy() {
    // Idempotent, so a second call does nothing.
    if (destroyed) return;
    destroyed = true;
    // Invalidates every pending token so that queued mounts and error dispatches are dropped.
    generation.incrementAndGet();
    // shutdownNow also interrupts a running prepare and discards any queued ones.
    io.shutdownNow();
    destroyMountedWebView();
    removeAllViews();
  }

  public void onHostPause() {
    WebView target = webView;
    if (target != null) target.onPause();
  }

  public void onHostResume() {
    WebView target = webView;
    if (target != null) target.onResume();
  }

  private static byte[] readRustOwnedArchive(String raw, int declaredMaximum) throws Exception {
    Uri uri = Uri.parse(raw);
    // A declared 0 or negative uses 32 MiB, a declared 64 MiB is clamped to 32 MiB, and a declared
    // 1 MiB stays 1 MiB.
    int maximum = declaredMaximum > 0
        ? Math.min(declaredMaximum, MAX_ARCHIVE_BYTES)
        : MAX_ARCHIVE_BYTES;
    // Only file URIs without an authority are accepted, so the archive must be a local path.
    if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getAuthority() != null
        || uri.getPath() == null) {
      throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_URI_REQUIRED");
    }
    File file = new File(uri.getPath());
    // Rejects missing, empty or oversized files before any bytes are read.
    if (!file.isFile() || file.length() <= 0 || file.length() > maximum) {
      throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_INVALID");
    }
    try (InputStream input = new FileInputStream(file)) {
      return readBounded(input, maximum);
    }
  }

  /**
   * Counts bytes while reading, so a file that grows after the length check still cannot exceed
   * the limit.
   */
  private static byte[] readBounded(InputStream input, int maximum) throws Exception {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      int total = 0;
      int count;
      while ((count = input.read(buffer)) >= 0) {
        total += count;
        // With a maximum of 20000 bytes, the second 16 KiB read brings the total to 32768 and
        // fails before that chunk is written.
        if (total > maximum) {
          throw new Exception("WEB_CREATIVE_ARCHIVE_TOO_LARGE");
        }
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Best effort: any failure while building or dispatching the message is swallowed.
   */
  private void dispatchHostError(String key, String nonce, String sessionId, String reason) {
    try {
      JSONObject message = new JSONObject();
      message.put("type", "creative.host_error");
      message.put("bridge_version", "web-creative-bridge/v1");
      message.put("nonce", nonce);
      message.put("session_id", sessionId);
      message.put("creative_key", key);
      message.put("reason", reason);
      runtime.dispatchCreativeWebEvent(instanceId, surfaceId, message.toString());
    } catch (Throwable ignored) {}
  }

  /**
   * A null array yields an empty set.
   */
  private static Set<String> jsonStrings(JSONArray array) {
    Set<String> values = new HashSet<>();
    if (array == null) return values;
    for (int index = 0; index < array.length(); index++) {
      String value = array.optString(index);
      if (!value.isEmpty()) values.add(value);
    }
    return values;
  }

  /** Propagate host mute state to the currently mounted WebView creative. */
  public void setWebMediaMuted(boolean muted) {
    // Stored even when nothing is mounted, so the next mount carries it.
    webMediaMuted = muted;
    final WebView target = webView;
    if (target == null) return;
    final String js = muted ? "true" : "false";
    // Runs on the WebView's thread; the script sets a window flag and mutes only the video
    // elements present at that moment.
    target.post(() -> target.evaluateJavascript(
        "(function(m){window.__dirichletWebMediaMuted=m;[].slice.call(document.querySelectorAll('video')).forEach(function(v){v.muted=m});return m})(" + js + ")",
        null));
  }
}
