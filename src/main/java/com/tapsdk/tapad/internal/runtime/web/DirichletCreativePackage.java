/*
 * Reads a web creative's ZIP into memory and checks that its manifest lists exactly the other
 * entries with matching SHA-256 digests. It also requires an HTML entrypoint inside the archive.
 * loadInto() then serves those entries to a WebView under a fixed https origin that is answered
 * from memory. Requests to other hosts load only when the network policy names the host.
 * Navigations away from the origin are refused.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.annotation.SuppressLint;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A web creative's verified archive: a ZIP whose "manifest.json" lists every file with its SHA-256
 * ({"files": {"path": "hex"}}). Its files are served to the WebView from the archive, and the page
 * reaches only the hosts its network policy allows.
 */
final class DirichletCreativePackage {

    /**
     * Requests to this host are answered from the archive's map, so the entrypoint and its assets
     * come only from the verified entries.
     */
    static final String ORIGIN_HOST = "creative.dirichlet.local";
    /**
     * addJavascriptInterface exposes the bridge to the page's scripts under this global name.
     */
    static final String BRIDGE_NAME = "DirichletCreativeBridge";

    /**
     * Keys are archive paths without a leading slash. The manifest itself has been removed, so it
     * is neither served nor counted.
     */
    private final Map<String, byte[]> files;
    private final String entrypoint;

    private DirichletCreativePackage(Map<String, byte[]> files, String entrypoint) {
        this.files = files;
        this.entrypoint = entrypoint;
    }

    /**
     * Any failure throws an Exception whose message is a fixed code, such as
     * WEB_CREATIVE_MANIFEST_MISMATCH.
     */
    static DirichletCreativePackage openVerifiedArchive(byte[] archive, String entrypoint) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Directory entries are skipped, so they need no manifest line.
                if (entry.isDirectory()) continue;
                // Absolute names and any name containing ".." are refused, which also refuses a
                // file like "a..b.png". A repeated name is refused instead of overwriting the
                // first copy.
                if (name.startsWith("/") || name.contains("..") || entries.containsKey(name)) {
                    throw new Exception("WEB_CREATIVE_ARCHIVE_ENTRY_INVALID");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads the whole entry into memory; the archive stream itself was already in
                // memory.
                zip.transferTo(out);
                entries.put(name, out.toByteArray());
            }
        }
        // Removing the manifest first means the count below compares only the content files.
        byte[] manifestBytes = entries.remove("manifest.json");
        if (manifestBytes == null) throw new Exception("WEB_CREATIVE_MANIFEST_MISSING");
        JSONObject listed = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8)).getJSONObject("files");
        // The equal counts plus the per-name lookup below make the listing match the entries
        // exactly. For example, an archive with manifest.json, index.html and a.js leaves 2
        // entries. Its "files" object then needs exactly those 2 keys, and a listed name with no
        // entry reads as null and fails.
        if (listed.length() != entries.size()) throw new Exception("WEB_CREATIVE_MANIFEST_MISMATCH");
        for (Iterator<String> names = listed.keys(); names.hasNext(); ) {
            String name = names.next();
            byte[] content = entries.get(name);
            // Digests are compared case-insensitively, so uppercase hex in the manifest also
            // matches.
            if (content == null || !sha256(content).equalsIgnoreCase(listed.getString(name))) {
                throw new Exception("WEB_CREATIVE_MANIFEST_MISMATCH");
            }
        }
        // The entrypoint must be an existing entry ending in ".html".
        if (entrypoint == null || !entrypoint.endsWith(".html") || !entries.containsKey(entrypoint)) {
            throw new Exception("WEB_CREATIVE_ENTRYPOINT_MISSING");
        }
        return new DirichletCreativePackage(Collections.unmodifiableMap(entries), entrypoint);
    }

    static String sha256(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
            // Formatting a Byte with %02x yields its unsigned value in two digits, so the result
            // is always 64 lowercase hex characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Loads the entrypoint, with the bridge as the page's interface. */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    void loadInto(WebView webView, DirichletCreativeWebBridge bridge, JSONObject networkPolicy) {
        // Scripts are enabled for the creative, while file and content access are switched off.
        // The page therefore cannot open file: or content: URIs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        // A missing "allowed_hosts" array leaves this null, and then every outside host is
        // refused.
        JSONArray allowedHosts = networkPolicy.optJSONArray("allowed_hosts");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String host = request.getUrl().getHost();
                if (ORIGIN_HOST.equals(host)) {
                    // The leading slash is stripped, so a request for /index.html looks up
                    // "index.html". A null path becomes "", which has no entry and gets a 404.
                    String path = request.getUrl().getPath() == null ? "" : request.getUrl().getPath().replaceFirst("^/", "");
                    byte[] content = files.get(path);
                    return content == null
                            ? response(404, "Not Found", "text/plain", new byte[0])
                            : response(200, "OK", mimeOf(path), content);
                }
                // Returning null lets the WebView fetch the resource itself. A host that is not
                // listed, including a null host, gets an empty 403.
                return isAllowed(host) ? null : response(403, "Forbidden", "text/plain", new byte[0]);
            }

            // Returning true cancels the navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The creative stays on its own page; navigations elsewhere are refused.
                return !ORIGIN_HOST.equals(request.getUrl().getHost());
            }

            // Only exact, case-insensitive host matches pass, so a listed host does not also allow
            // its subdomains.
            private boolean isAllowed(String host) {
                for (int i = 0; allowedHosts != null && i < allowedHosts.length(); i++) {
                    if (allowedHosts.optString(i).equalsIgnoreCase(host)) return true;
                }
                return false;
            }
        });
        // The first load goes to the virtual origin and is served by shouldInterceptRequest above.
        webView.loadUrl("https://" + ORIGIN_HOST + "/" + entrypoint);
    }

    /**
     * Every response declares utf-8 and carries no extra headers. Error responses have an empty
     * body.
     */
    private static WebResourceResponse response(int status, String reason, String mime, byte[] body) {
        return new WebResourceResponse(mime, "utf-8", status, reason, Collections.<String, String>emptyMap(),
                new ByteArrayInputStream(body));
    }

    /**
     * Picks the type by file extension alone; unknown extensions are served as
     * application/octet-stream.
     */
    private static String mimeOf(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
