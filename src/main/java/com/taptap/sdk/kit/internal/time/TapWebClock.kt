/*
 * Makes pages in a WebView see a clock taken from TapTime by replacing the JavaScript Date
 * constructor with a wrapper script. The script reaches a page in three ways. install and inject
 * evaluate it directly. A root-relative script tag is inserted into main-frame HTML, either HTML
 * that rewriteMainDocument downloads itself over HttpURLConnection or HTML that injectIntoResponse
 * buffers from an existing response. The intercept overloads then serve the script at
 * CLOCK_JS_PATH when that tag is requested. Document rewriting and script serving apply only to
 * https URLs on the listed host suffixes. The only shared state is a synchronized weak map of
 * WebViews that already carry the TapSDKTime bridge, which the script calls for fresh time.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.GZIPInputStream

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object TapWebClock {

    @JvmStatic
    fun load(view: WebView?, url: String?, loadUrl: (String, Map<String, String>) -> Unit) {
        load(view, url, emptyMap(), loadUrl)
    }

    @JvmStatic
    fun load(
        view: WebView?,
        url: String?,
        headers: Map<String, String> = emptyMap(),
        loadUrl: (String, Map<String, String>) -> Unit,
    ) {
        // A null or blank URL returns before the bridge is registered and before loadUrl is
        // called.
        if (url.isNullOrBlank()) {
            return
        }

        // Works on a copy, so the caller's map is not changed by the added User-Agent entry.
        val finalHeaders = headers.toMutableMap()
        if (view != null) {
            // The bridge is registered before the caller's loadUrl runs; repeat calls for the same
            // view are skipped inside addJavascriptInterface.
            addJavascriptInterface(view)
            // A RuntimeException while reading the settings only drops the User-Agent header; the
            // load still happens.
            try {
                val userAgent = view.settings.userAgentString
                // The view's user agent is added only when no User-Agent header exists in any
                // letter case, so a caller entry such as "user-agent" keeps its value.
                if (!userAgent.isNullOrBlank() && finalHeaders.keys.none {
                        it.equals(
                            "User-Agent",
                            ignoreCase = true
                        )
                    }
                ) {
                    finalHeaders["User-Agent"] = userAgent
                }
            } catch (_: RuntimeException) {
            }
        }

        // Loading is handed to the caller's function, so this object never calls WebView.loadUrl
        // itself.
        loadUrl(url, finalHeaders)
    }

    /**
     * Returning null lets the WebView load the request itself. That happens for subframes, non-GET
     * methods, URLs outside the host list, and any failure inside fetchInjectedDocument. The fetch
     * runs synchronously on the calling thread.
     */
    @JvmStatic
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        if (!shouldRewriteDocument(url, request?.isForMainFrame == true, request?.method)) {
            return null
        }

        val headers = request?.requestHeaders ?: emptyMap()
        // url is non-blank here because shouldRewriteDocument rejects blank URLs, so orEmpty only
        // satisfies the type; the request's own headers are forwarded to the fetch.
        return fetchInjectedDocument(url.orEmpty(), headers)?.toResponse()
    }

    /**
     * Registers the bridge, then runs the script in whatever page is currently loaded; while
     * window.TapSDKTime is unreachable the script falls back to its embedded time.
     */
    @JvmStatic
    fun install(view: WebView?) {
        if (view == null) {
            return
        }

        addJavascriptInterface(view)
        inject(view)
    }

    @JvmStatic
    fun inject(view: WebView?) {
        if (view == null) {
            return
        }

        try {
            // The script text is regenerated on each call, so it carries the TapTime value of that
            // moment; a RuntimeException from evaluateJavascript is swallowed.
            view.evaluateJavascript(webClockPatchScript(), null)
        } catch (_: RuntimeException) {
        }
    }

    // 对已有的主框架 HTML 响应注入时钟脚本。
    @JvmStatic
    fun injectIntoResponse(
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ): WebResourceResponse? {
        // No response means there is nothing to patch, so null is passed back; every other early
        // exit returns the original object unchanged.
        val target = response ?: return null
        val url = request?.url?.toString()
        // Only main-frame GET HTML on an allowed https host is patched; anything else is returned
        // as the same object.
        if (
            !shouldRewriteDocument(url, request?.isForMainFrame == true, request?.method) ||
            !isHtmlMime(target.mimeType.orEmpty())
        ) {
            return target
        }
        val upstream = target.data ?: return target
        val buffered = ByteArrayOutputStream()

        return try {
            // 文档体有大小上限；超限时不在 WebViewClient 回调线程继续整文读取。
            val read = readAtMost(upstream, MAX_HTML_BYTES, buffered)
            // Over MAX_HTML_BYTES the page is streamed unpatched: the consumed MAX_HTML_BYTES plus
            // one overflow byte are replayed before the rest of upstream, so no byte is lost.
            if (!read.complete) {
                return copyResponse(target, replayUnread(read, upstream))
            }
            val body = read.bytes
            // response.encoding is tried first, then the MIME string, BOM and meta tag. A null
            // charset means the encoding is unknown, so the bytes are forwarded untouched.
            val charset = resolveHtmlCharset(target.encoding, target.mimeType, body)
            if (charset == null) {
                return copyResponse(target, ByteArrayInputStream(body))
            }
            // The body is decoded and re-encoded with the same charset, so the injected tag ends
            // up in the page's own encoding.
            val patched = injectIntoHtml(String(body, charset)).toByteArray(charset)
            copyResponse(target, ByteArrayInputStream(patched))
        } catch (_: Exception) {
            // 不能保证惰性 data 可重复读取；构造失败时原样转发
            // 已成功读取的前缀和尚未被读取的后续 body。
            val prefix = buffered.toByteArray()
            copyResponse(target, SequenceInputStream(ByteArrayInputStream(prefix), upstream))
        }
    }

    /**
     * Every intercept overload reduces to clockScriptResponse on the URL string. Null means the
     * request is not the clock script on an allowed host, and the WebView fetches it normally.
     */
    @JvmStatic
    fun intercept(request: WebResourceRequest?): WebResourceResponse? {
        return intercept(null, request)
    }

    @JvmStatic
    fun intercept(url: String?): WebResourceResponse? {
        return clockScriptResponse(url)
    }

    @JvmStatic
    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return clockScriptResponse(request?.url?.toString())
    }

    @JvmStatic
    fun intercept(view: WebView?, url: String?): WebResourceResponse? {
        return clockScriptResponse(url)
    }

    /**
     * [fetchInjectedDocument] 的结果。
     *
     * @param body 已读取的文档字节；注入成功时为注入后的 HTML。
     * @param charset [body] 所用字符集的名称。
     * @param headers 透传给 WebView 的响应头，已去除 hop-by-hop 头与 Set-Cookie。
     * @param statusCode 限定在 [100, 599]，3xx 映射为 200。
     * @param data 非 null 时为透传的流式响应体（已读前缀 + 剩余部分），[openBody] 优先返回它。
     */
    data class InjectedDocument(
        val url: String,
        val body: ByteArray,
        val charset: String,
        val mime: String = "text/html",
        val headers: Map<String, String> = emptyMap(),
        val statusCode: Int = 200,
        val reason: String = "OK",
        val data: InputStream? = null,
    ) {
        /**
         * Decodes body only, which in the streaming case is just the buffered prefix; an unknown
         * charset name falls back to ISO-8859-1, which maps each byte to one character.
         */
        val html: String
            get() = String(body, charsetFromName(charset) ?: StandardCharsets.ISO_8859_1)

        /**
         * Returns the first header whose name matches in any letter case.
         */
        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        /**
         * When data is set, the same stream object is returned on each call, so a second reader
         * continues where the first stopped; otherwise each call wraps body afresh.
         */
        fun openBody(): InputStream = data ?: ByteArrayInputStream(body)

        /**
         * Adds a Content-Type built from mime and charset only if no header of that name exists in
         * any case; for "text/html" and "UTF-8" that is "text/html; charset=UTF-8". webResponse
         * normalises the status again.
         */
        fun toResponse(): WebResourceResponse =
            webResponse(
                mime,
                charset,
                statusCode,
                reason,
                if (headers.keys.any {
                        it.equals(
                            "Content-Type",
                            ignoreCase = true
                        )
                    }
                ) {
                    headers
                } else {
                    headers + ("Content-Type" to "$mime; charset=$charset")
                },
                openBody()
            )
    }

    /**
     * Root path that CLOCK_SCRIPT_TAG references; since the tag's src is root-relative, the page
     * requests it from its own origin, which then passes the host check in shouldServeClockScript.
     */
    @VisibleForTesting
    internal const val CLOCK_JS_PATH: String = "/__tapsdk_web_clock__.js"

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the largest HTML body buffered in memory for patching.
     */
    @VisibleForTesting
    internal const val MAX_HTML_BYTES: Int = 2 * 1024 * 1024

    /**
     * Cookie access for fetchInjectedDocument, which sends its own HttpURLConnection request and
     * so reads cookies for the request URL and writes back each Set-Cookie value explicitly;
     * callers can pass another sink.
     */
    interface CookieSink {
        fun getCookie(url: String): String?

        fun saveFromResponse(url: String, setCookies: List<String>)
    }

    @VisibleForTesting
    internal object AndroidCookieSink : CookieSink {
        /**
         * Any Throwable, including failure to obtain CookieManager, yields null, and the request
         * goes out without a Cookie header.
         */
        override fun getCookie(url: String): String? =
            try {
                CookieManager.getInstance().getCookie(url)
            } catch (_: Throwable) {
                null
            }

        override fun saveFromResponse(url: String, setCookies: List<String>) {
            // An empty list returns before CookieManager is touched.
            if (setCookies.isEmpty()) return
            try {
                val manager = CookieManager.getInstance()
                for (cookie in setCookies) {
                    manager.setCookie(url, cookie)
                }
                // flush runs once after all cookies are set; a failure anywhere in the loop
                // abandons the remaining cookies silently.
                manager.flush()
            } catch (_: Throwable) {
            }
        }
    }

    // 仅 https 且 host 在白名单内的 URL 才可注入。
    @VisibleForTesting
    internal fun isInjectableDocumentUrl(url: String?): Boolean {
        // Host matching needs a dot boundary: "sdk.one.example" and "a.sdk.one.example" pass,
        // "xsdk.one.example" does not. A URL that URI cannot parse, or one without a host, is
        // rejected.
        if (url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            if (uri.scheme?.lowercase(Locale.US) != "https") return false
            val host = uri.host?.lowercase(Locale.US) ?: return false
            INJECTABLE_HOST_SUFFIXES.any { suffix -> host == suffix || host.endsWith(".$suffix") }
        } catch (_: Exception) {
            false
        }
    }

    @VisibleForTesting
    internal fun isClockScriptUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        }
        return try {
            URI(url).path == CLOCK_JS_PATH
        } catch (_: Exception) {
            false
        }
    }

    @VisibleForTesting
    internal fun shouldRewriteDocument(url: String?, isMainFrame: Boolean, method: String?): Boolean {
        // A null or empty method counts as GET.
        return isMainFrame && isGet(method) && isInjectableDocumentUrl(url)
    }

    @VisibleForTesting
    internal fun shouldServeClockScript(url: String?): Boolean {
        // Both the exact path and an allowed https host are required, so the same path on any
        // other site is left to the network.
        return isClockScriptUrl(url) && isInjectableDocumentUrl(url)
    }

    /**
     * A fresh body is built per request so the embedded time is current, and no-store keeps the
     * WebView from reusing an older timestamp from cache.
     */
    private fun clockScriptResponse(url: String?): WebResourceResponse? {
        if (!shouldServeClockScript(url)) {
            return null
        }

        val body = webClockPatchScript().toByteArray(StandardCharsets.UTF_8)
        return webResponse(
            "application/javascript",
            "utf-8",
            200,
            "OK",
            mapOf(
                "Content-Type" to "application/javascript; charset=utf-8",
                "Cache-Control" to "no-store"
            ),
            ByteArrayInputStream(body)
        )
    }

    /**
     * 抓取主文档，并在可注入的 HTML 中插入时钟脚本。
     *
     * URL 不被 [isAllowedUrl] 放行、请求失败或重定向无有效目标时返回 null；
     * 30x 重定向返回跳转页。超过 [MAX_HTML_BYTES] 或无法解码的内容以流的方式原样透传。
     *
     * [isAllowedUrl] 默认 [isInjectableDocumentUrl]，[cookies] 默认 [AndroidCookieSink]。
     */
    @VisibleForTesting
    internal fun fetchInjectedDocument(
        requestUrl: String,
        headers: Map<String, String>?,
        isAllowedUrl: (String) -> Boolean = ::isInjectableDocumentUrl,
        cookies: CookieSink = AndroidCookieSink,
    ): InjectedDocument? {
        // The allow check runs before any connection is opened.
        if (!isAllowedUrl(requestUrl)) {
            return null
        }

        var connection: HttpURLConnection? = null
        // Set once the returned document owns the connection through DisconnectingInputStream;
        // otherwise finally disconnects on every exit.
        var keepStreamOpen = false
        try {
            connection = openDocumentConnection(requestUrl, headers, cookies)
            // Reading responseCode sends the request; a network failure throws here and the method
            // returns null.
            val statusCode = connection.responseCode
            // Set-Cookie values are saved for every status before the redirect branch, so cookies
            // set by a redirect are stored before the bounced navigation reaches the target.
            cookies.saveFromResponse(requestUrl, setCookieValues(connection))
            // Redirects are not followed here. A bounce page makes the WebView navigate to the
            // target itself; a missing, unparseable or non-http(s) Location yields null, and the
            // WebView loads the original URL.
            if (statusCode in REDIRECT_CODES) {
                val target = resolveRedirect(requestUrl, connection.getHeaderField("Location"))
                return target?.let { bounceDocument(requestUrl, it) }
            }
            val contentType = connection.contentType
            // Content-Encoding is checked even though identity was requested, because the response
            // may still be encoded.
            val action = contentEncodingAction(connection.getHeaderField("Content-Encoding"))
            val rawStream =
                try {
                    // For error statuses the error stream is used, falling back to the input
                    // stream; any exception leaves rawStream null.
                    if (statusCode >= 400) connection.errorStream ?: connection.inputStream else connection.inputStream
                } catch (_: Exception) {
                    null
                }
            // A missing stream becomes an empty body rather than a failure. For DECODE_GZIP, the
            // GZIPInputStream constructor reads the gzip header at once, and a malformed header
            // throws into the catch below.
            val source =
                decodeContent(
                    rawStream,
                    action
                ) ?: ByteArrayInputStream(ByteArray(0))
            // Reading stops at MAX_HTML_BYTES plus one byte.
            val read = readAtMost(source, MAX_HTML_BYTES)
            // Content-Encoding is dropped for IDENTITY and DECODE_GZIP bodies, whose bytes are no
            // longer encoded, and kept for PASSTHROUGH.
            val responseHeaders = copyResponseHeaders(connection, decodedSourceStream = action != ContentEncodingAction.PASSTHROUGH)
            // An empty reason phrase becomes "OK" for 2xx and "Error" otherwise.
            val reason =
                connection.responseMessage?.takeIf { it.isNotBlank() }
                    ?: if (statusCode in 200..299) "OK" else "Error"
            // Oversized bodies and undecoded codings such as "br" are streamed without injection.
            // body keeps the buffered prefix labelled ISO-8859-1, and data replays that prefix
            // before the unread rest.
            if (!read.complete || action == ContentEncodingAction.PASSTHROUGH) {
                keepStreamOpen = true

                return InjectedDocument(
                    url = requestUrl,
                    body = read.bytes + read.overflow,
                    charset = StandardCharsets.ISO_8859_1.name(),
                    mime = mimeOf(contentType),
                    headers = responseHeaders,
                    statusCode = statusCodeForWebResourceResponse(statusCode),
                    reason = reason,
                    data = replayUnread(read, DisconnectingInputStream(source, connection))
                )
            }

            // A complete, decoded body goes to buildDocument, which decides whether to inject; the
            // connection is released in finally because the bytes are already in memory.
            return buildDocument(
                url = requestUrl,
                statusCode = statusCodeForWebResourceResponse(statusCode),
                reason = reason,
                contentType = contentType,
                raw = read.bytes,
                shouldInject = true,
                headers = responseHeaders
            )
        } catch (_: Exception) {
            // Any exception, including malformed URLs and timeouts, yields null, so the WebView
            // loads the page itself.
            return null
        } finally {
            if (!keepStreamOpen) {
                connection?.disconnect()
            }
        }
    }

    @VisibleForTesting
    internal enum class ContentEncodingAction {
        /**
         * IDENTITY: no coding; DECODE_GZIP: body unwrapped with GZIPInputStream; PASSTHROUGH:
         * bytes forwarded still encoded and not injected.
         */
        IDENTITY,
        DECODE_GZIP,
        PASSTHROUGH
    }

    /**
     * null, "" or "identity" give IDENTITY; "gzip" or "x-gzip" give DECODE_GZIP; "br" or "gzip,
     * identity" give PASSTHROUGH.
     */
    @VisibleForTesting
    internal fun contentEncodingAction(value: String?): ContentEncodingAction {
        val encodings =
            value
                ?.split(",")
                ?.map { it.trim().lowercase(Locale.US) }
                ?.filter { it.isNotEmpty() }
                .orEmpty()
        if (encodings.none { it != "identity" }) {
            return ContentEncodingAction.IDENTITY
        }
        // Once any non-identity coding is listed, only the last listed coding decides the action.
        return when (encodings.last()) {
            "gzip", "x-gzip" -> ContentEncodingAction.DECODE_GZIP
            else -> ContentEncodingAction.PASSTHROUGH
        }
    }

    private fun decodeContent(source: InputStream?, action: ContentEncodingAction): InputStream? = when {
        source == null -> null
        action == ContentEncodingAction.DECODE_GZIP -> GZIPInputStream(source)
        else -> source
    }

    /**
     * bytes holds at most max bytes; complete is false only when more than max were available, and
     * overflow then holds the bytes read past max.
     */
    @VisibleForTesting
    internal class BoundedRead(val bytes: ByteArray, val complete: Boolean, val overflow: ByteArray = ByteArray(0))

    /**
     * Reads into prefix until EOF or until prefix passes max by one byte. Each read asks for at
     * most max + 1 − size bytes, so a fresh prefix stops at max + 1. With max 2,097,152, a
     * 1,000-byte source is complete with 1,000 bytes. An exact 2,097,152-byte source is complete
     * after one more read returns −1. A 3 MB source stops at 2,097,153 bytes: 2,097,152 in bytes
     * and 1 in overflow.
     */
    @VisibleForTesting
    internal fun readAtMost(
        source: InputStream,
        max: Int,
        prefix: ByteArrayOutputStream = ByteArrayOutputStream(),
    ): BoundedRead {
        val buffer = ByteArray(8 * 1024)
        /**
         * The condition admits size == max so one extra byte can be requested to tell "exactly
         * max" from "more than max".
         */
        while (prefix.size() <= max) {
            val read = source.read(buffer, 0, minOf(buffer.size, max + 1 - prefix.size()))
            if (read < 0) {
                return BoundedRead(prefix.toByteArray(), complete = true)
            }
            prefix.write(buffer, 0, read)
        }
        val bytes = prefix.toByteArray()
        return BoundedRead(
            bytes.copyOf(max),
            complete = false,
            overflow = bytes.copyOfRange(max, bytes.size)
        )
    }

    private fun openDocumentConnection(
        requestUrl: String,
        headers: Map<String, String>?,
        cookies: CookieSink
    ): HttpURLConnection {
        val connection =
            (URL(requestUrl).openConnection() as HttpURLConnection).apply {
                // Redirects stay manual so fetchInjectedDocument can turn them into bounce pages;
                // both timeouts are 5 s, and the HTTP cache is bypassed.
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                useCaches = false
            }
        if (headers != null) {
            for ((name, value) in headers) {
                // The caller's Accept-Encoding and Cookie are dropped in any letter case;
                // Accept-Encoding is replaced with identity below and Cookie comes from the sink,
                // so neither is sent twice.
                if (name.equals("Accept-Encoding", ignoreCase = true) ||
                    name.equals("Cookie", ignoreCase = true)
                ) {
                    continue
                }
                connection.setRequestProperty(name, value)
            }
        }
        connection.setRequestProperty("Accept-Encoding", "identity")
        cookies.getCookie(requestUrl)?.takeIf { it.isNotBlank() }?.let {
            connection.setRequestProperty(
                "Cookie",
                it
            )
        }
        return connection
    }

    private fun copyResponseHeaders(
        connection: HttpURLConnection,
        decodedSourceStream: Boolean,
    ): Map<String, String> {
        // Insertion order is kept, and a header with several values becomes one comma-joined
        // string, e.g. Vary values "Accept" and "Origin" become "Accept, Origin".
        val out = linkedMapOf<String, String>()
        for ((name, values) in connection.headerFields.orEmpty()) {
            // HttpURLConnection lists the status line under a null key, which is skipped here
            // along with headers that have no values.
            if (name.isNullOrBlank() || values.isNullOrEmpty()) {
                continue
            }
            if (name.isSkippedResponseHeader(decodedSourceStream)) {
                continue
            }
            out[name] = values.joinToString(", ")
        }
        return out
    }

    // hop-by-hop 头与 Set-Cookie 不透传；Content-Encoding 仅在响应体被解码或未被改写编码时去除。
    private fun String.isSkippedResponseHeader(decodedSourceStream: Boolean): Boolean {
        // Length and transfer headers would not describe a body that has been buffered, decoded or
        // patched before reaching the WebView.
        return when (lowercase(Locale.US)) {
            "content-length",
            "transfer-encoding",
            "keep-alive",
            "set-cookie",
            "set-cookie2",
            "proxy-connection",
            "connection" -> true
            "content-encoding" -> decodedSourceStream
            else -> false
        }
    }

    /**
     * Collects every Set-Cookie value regardless of key case and drops blank ones; Set-Cookie2
     * values are not collected.
     */
    private fun setCookieValues(connection: HttpURLConnection): List<String> =
        connection.headerFields?.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }?.values
            ?.flatten()
            .orEmpty()
            .filter { it.isNotBlank() }

    /**
     * Status, reason and mime keep the InjectedDocument defaults of 200, "OK" and text/html, so
     * the WebView renders the page and follows its redirect.
     */
    private fun bounceDocument(url: String, target: String): InjectedDocument =
        InjectedDocument(
            url = url,
            body = redirectBounceHtml(target).toByteArray(StandardCharsets.UTF_8),
            charset = StandardCharsets.UTF_8.name(),
            headers = mapOf(
                "Content-Type" to "text/html; charset=utf-8",
                "Cache-Control" to "no-store"
            )
        )

    /**
     * Injection needs a 2xx status, a resolved charset, and either an HTML MIME type or a body
     * that starts like HTML; otherwise the raw bytes are returned with a charset label.
     */
    private fun buildDocument(
        url: String,
        statusCode: Int,
        reason: String,
        contentType: String?,
        raw: ByteArray,
        shouldInject: Boolean,
        headers: Map<String, String>,
    ): InjectedDocument {
        val mime = mimeOf(contentType)
        val charset = resolveHtmlCharset(null, contentType, raw)
        if (!shouldInject || statusCode !in 200..299 || charset == null ||
            (!isHtmlMime(mime) && !looksLikeHtml(raw, charset))) {
            // When charset is null, resolveHtmlCharset already found no Content-Type charset or
            // BOM, so the label comes down to UTF-8 for valid UTF-8 bytes and ISO-8859-1
            // otherwise.
            return InjectedDocument(
                url,
                raw,
                (charset ?: charsetFromContentType(contentType) ?: charsetFromBom(raw)
                ?: if (isValidUtf8(raw)) StandardCharsets.UTF_8 else StandardCharsets.ISO_8859_1).name(),
                mime, headers, statusCode, reason
            )
        }
        // Decoding and re-encoding with the same charset keeps the page's encoding, and its name
        // is reported so toResponse labels the bytes correctly.
        val body = injectIntoHtml(String(raw, charset)).toByteArray(charset)
        return InjectedDocument(url, body, charset.name(), mime, headers, statusCode, reason)
    }

    /**
     * WebResourceResponse rejects codes outside 100–599 and in the 3xx range, so codes are clamped
     * and 3xx mapped to 200: 302 → 200, 42 → 100, 700 → 599, 404 stays 404.
     */
    @VisibleForTesting
    internal fun statusCodeForWebResourceResponse(statusCode: Int): Int {
        val status = statusCode.coerceIn(100, 599)
        return if (status in 300..399) 200 else status
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; null, blank or ";x" give "text/html".
     */
    private fun mimeOf(contentType: String?): String {
        return contentType?.split(";", limit = 2)?.get(0)?.trim()?.takeIf { it.isNotBlank() }
            ?: "text/html"
    }

    private fun isGet(method: String?): Boolean =
        method.isNullOrEmpty() || method.equals("GET", ignoreCase = true)

    /**
     * Substring matching, so "application/xhtml+xml" and "TEXT/HTML" both count.
     */
    private fun isHtmlMime(mime: String): Boolean {
        val lower = mime.lowercase(Locale.US)
        return lower.contains("text/html") || lower.contains("application/xhtml")
    }

    /**
     * Only the first 256 bytes are decoded, trimmed and lowercased; "<!DOCTYPE HTML>" matches,
     * while a page starting with "<body>" does not.
     */
    private fun looksLikeHtml(raw: ByteArray, charset: Charset): Boolean {
        val head =
            String(raw, 0, minOf(raw.size, 256), charset).trim().lowercase(Locale.US)
        return head.startsWith("<!doctype html") || head.startsWith("<html") || head.startsWith("<head")
    }

    /**
     * The first parameter starting with charset= decides, even when its name is unknown; quotes
     * are stripped, so text/html; charset="UTF-8" gives UTF-8.
     */
    private fun charsetFromContentType(contentType: String?): Charset? {
        contentType?.split(";")?.forEach { part ->
            val token = part.trim()
            if (token.startsWith("charset=", ignoreCase = true)) {
                return charsetFromName(
                    token.substringAfter("=").trim().removeSurrounding("\"").removeSurrounding("'")
                )
            }
        }
        return null
    }

    /**
     * Recognises the UTF-8, UTF-16BE and UTF-16LE byte-order marks; anything else yields null.
     */
    private fun charsetFromBom(raw: ByteArray): Charset? = when {
        raw.size >= 3 && raw[0] == 0xEF.toByte() && raw[1] == 0xBB.toByte() && raw[2] == 0xBF.toByte() -> StandardCharsets.UTF_8
        raw.size >= 2 && raw[0] == 0xFE.toByte() && raw[1] == 0xFF.toByte() -> StandardCharsets.UTF_16BE
        raw.size >= 2 && raw[0] == 0xFF.toByte() && raw[1] == 0xFE.toByte() -> StandardCharsets.UTF_16LE
        else -> null
    }

    private fun charsetFromMeta(raw: ByteArray): Charset? {
        // Decoding the first 4096 bytes as ISO-8859-1 maps each byte to one character, so ASCII
        // tag text is readable whatever the real encoding.
        val head = String(raw, 0, minOf(raw.size, 4096), StandardCharsets.ISO_8859_1)
        val match = META_CHARSET.find(head) ?: return null
        // Group 1 is set by a charset attribute, group 2 by an http-equiv content-type meta; e.g.
        // <meta charset="utf-8"> gives "utf-8".
        val name = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return charsetFromName(name)
    }

    private val META_CHARSET =
        Regex(
            "<meta\\b[^>]*?(?:charset\\s*=\\s*[\"']?([A-Za-z0-9._-]+)|http-equiv\\s*=\\s*[\"']?content-type[\"'][^>]*charset=([A-Za-z0-9._-]+))",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )

    /**
     * A strict decoder reports the first malformed sequence, so any invalid byte makes this false;
     * an empty array counts as valid.
     */
    private fun isValidUtf8(raw: ByteArray): Boolean =
        try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw))
            true
        } catch (_: Exception) {
            false
        }

    /**
     * Blank, unsupported or illegal names yield null instead of throwing.
     */
    private fun charsetFromName(name: String?): Charset? {
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return null
        }
        return try {
            Charset.forName(trimmed)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Order: explicit encoding, Content-Type charset, BOM, meta tag, then UTF-8 only for valid
     * UTF-8 that starts like HTML. An ASCII "<!doctype html>…" served as plain "text/html"
     * resolves to UTF-8. Undeclared bytes that are not valid UTF-8 give null, which callers treat
     * as "do not patch".
     */
    @VisibleForTesting
    internal fun resolveHtmlCharset(
        encoding: String?,
        contentType: String?,
        raw: ByteArray,
    ): Charset? =
        charsetFromName(encoding)
            ?: charsetFromContentType(contentType)
            ?: charsetFromBom(raw)
            ?: charsetFromMeta(raw)
            ?: if (isValidUtf8(raw) && looksLikeHtml(
                    raw,
                    StandardCharsets.UTF_8
                )
            ) {
                StandardCharsets.UTF_8
            } else {
                null
            }

    // scheme、host 与端口（缺省时取协议默认端口）都一致才视为同源。
    @VisibleForTesting
    internal fun isSameOrigin(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) {
            return false
        }
        return try {
            val ua = URI(a)
            val ub = URI(b)
            effectiveScheme(ua) == effectiveScheme(ub) &&
                (ua.host ?: "").lowercase(Locale.US) == (ub.host ?: "").lowercase(Locale.US) &&
                effectivePort(ua) == effectivePort(ub)
        } catch (_: Exception) {
            false
        }
    }

    // 同源且 path、query 相同即视为同一文档（忽略 fragment）。
    @VisibleForTesting
    internal fun isSameDocumentUrl(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) {
            return false
        }
        if (a == b) {
            return true
        }
        return try {
            val ua = URI(a)
            val ub = URI(b)
            isSameOrigin(a, b) &&
                (ua.path ?: "") == (ub.path ?: "") &&
                (ua.query ?: "") == (ub.query ?: "")
        } catch (_: Exception) {
            false
        }
    }

    private fun effectiveScheme(uri: URI): String = (uri.scheme ?: "").lowercase(Locale.US)

    /**
     * An explicit port wins; otherwise https is 443, http is 80, and other schemes get -1, so two
     * such URLs without ports compare equal on port.
     */
    private fun effectivePort(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        effectiveScheme(uri) == "https" -> 443
        effectiveScheme(uri) == "http" -> 80
        else -> -1
    }

    private fun addJavascriptInterface(view: WebView) {
        // put is atomic on the synchronized map and returns the previous flag, so of two
        // concurrent callers only one sees a non-true value and adds the bridge.
        if (javascriptInterfaceInstalled.put(view, true) == true) {
            return
        }

        try {
            view.addJavascriptInterface(
                TapTimeJavascriptInterface(),
                JS_INTERFACE_NAME
            )
        } catch (_: RuntimeException) {
            // Recording false lets a later call retry the registration.
            javascriptInterfaceInstalled[view] = false
        }
    }

    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000
    /**
     * The src is root-relative, so the page requests CLOCK_JS_PATH from its own origin.
     */
    private const val CLOCK_SCRIPT_TAG = "<script src=\"$CLOCK_JS_PATH\"></script>"
    /**
     * Name under which the bridge appears as window.TapSDKTime, the object the clock script calls.
     */
    private const val JS_INTERFACE_NAME = "TapSDKTime"
    /**
     * Weak keys let a discarded WebView drop out of the map without explicit removal.
     */
    private val javascriptInterfaceInstalled = Collections.synchronizedMap(WeakHashMap<WebView, Boolean>())

    /**
     * A host matches an entry exactly or as a subdomain of it; see isInjectableDocumentUrl.
     */
    private val INJECTABLE_HOST_SUFFIXES =
        listOf(
            "sdk.one.example",
            "sdk.two.example",
            "sdk.three.example",
            "sdk.four.example",
            "sdk.api.one.example",
            "sdk.api.two.example",
            "sdk.api.three.example",
            "sdk.api.four.example",
        )

    /**
     * Rebuilds the response around a new body stream, keeping the mime, encoding, status, reason
     * and headers of base.
     */
    private fun copyResponse(
        base: WebResourceResponse,
        data: InputStream,
    ): WebResourceResponse =
        webResponse(
            mime = base.mimeType,
            encoding = base.encoding,
            // A response made without a status reports 0, which WebView serves as 200.
            status = base.statusCode.takeIf { it != 0 } ?: 200,
            reason = base.reasonPhrase?.takeIf { it.isNotBlank() } ?: "OK",
            headers = base.responseHeaders ?: emptyMap(),
            data = data,
        )

    /**
     * A blank mime becomes text/html, and the status passes through
     * statusCodeForWebResourceResponse, so a 3xx or out-of-range code cannot make
     * setStatusCodeAndReasonPhrase throw.
     */
    private fun webResponse(
        mime: String?,
        encoding: String?,
        status: Int,
        reason: String?,
        headers: Map<String, String>,
        data: InputStream?,
    ): WebResourceResponse {
        return WebResourceResponse(mime.orEmpty().ifBlank { "text/html" }, encoding, data).apply {
            setStatusCodeAndReasonPhrase(statusCodeForWebResourceResponse(status), reason?.takeIf { it.isNotBlank() } ?: "OK")
            responseHeaders = headers
        }
    }

    // 关闭流时一并断开底层连接。
    private class DisconnectingInputStream(
        input: InputStream,
        private val connection: HttpURLConnection,
    ) : FilterInputStream(input) {
        /**
         * disconnect sits in finally, so the connection is released even when closing the wrapped
         * stream throws.
         */
        override fun close() {
            try {
                super.close()
            } finally {
                connection.disconnect()
            }
        }
    }

    @VisibleForTesting
    internal fun resolveRedirect(current: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        val target = try {
            URL(URL(current), location.trim()).toString()
        } catch (_: Exception) {
            return null
        }
        // The scheme is read from the text before "://", so only http and https targets are
        // returned.
        if (target.substringBefore("://", "").lowercase(Locale.US) !in setOf("http", "https")) return null
        return target
    }

    @VisibleForTesting
    internal fun injectIntoHtml(html: String): String {
        val scan = scanHtml(html)
        if (scan.alreadyInjected) return html

        val insertAt =
            when {
                scan.headTagEnd >= 0 -> scan.headTagEnd
                scan.htmlTagEnd >= 0 -> scan.htmlTagEnd
                else -> 0
            }
        return html.substring(0, insertAt) + CLOCK_SCRIPT_TAG + html.substring(insertAt)
    }

    /**
     * Offsets point just past the '>' of the first opening tag, or are -1 when no such tag was
     * found outside comments and raw-text elements.
     */
    private data class HtmlScan(val headTagEnd: Int, val htmlTagEnd: Int, val alreadyInjected: Boolean)

    // 扫描 HTML：记录首个 <head>/<html> 开标签之后的位置，并检测是否已引入时钟脚本。
    private fun scanHtml(html: String): HtmlScan {
        val length = html.length
        var headEnd = -1
        var htmlEnd = -1
        var alreadyInjected = false
        var index = 0

        while (index < length) {
            // Text outside tags is stepped over one character at a time.
            if (html[index] != '<') {
                index++
                continue
            }

            when {
                // Comments, CDATA sections, doctypes and processing instructions are skipped
                // whole, so tags written inside them are ignored; an unterminated one ends the
                // scan.
                html.startsWith("<!--", index) -> {
                    val end = html.indexOf("-->", index + 4)
                    index = if (end < 0) length else end + 3
                }
                html.regionMatches(index, "<![CDATA[", 0, 9, ignoreCase = true) -> {
                    val end = html.indexOf("]]>", index + 9)
                    index = if (end < 0) length else end + 3
                }
                html.startsWith("<!", index) || html.startsWith("<?", index) -> {
                    val end = findTagClose(html, index + 2)
                    index = if (end < 0) length else end + 1
                }
                else -> {
                    val closing = index + 1 < length && html[index + 1] == '/'
                    val nameStart = if (closing) index + 2 else index + 1
                    val nameEnd = skipTagName(html, nameStart)
                    // A '<' not followed by a name character, as in "a < b", is treated as text.
                    if (nameEnd == nameStart) {
                        index++
                        continue
                    }
                    val tagName = html.substring(nameStart, nameEnd).lowercase(Locale.US)
                    val tagEnd = findTagClose(html, nameEnd)
                    // An opening tag with no closing '>' stops the scan, keeping the results found
                    // so far.
                    if (tagEnd < 0) {
                        break
                    }

                    var next = tagEnd + 1
                    if (!closing) {
                        // tagEnd lies past index here, so this just checks for "/>"; a
                        // self-closing script or raw-text tag has no content to skip.
                        val selfClosing = tagEnd > index && html[tagEnd - 1] == '/'
                        when (tagName) {
                            "script" -> {
                                if (scriptSrcIsClock(html, nameEnd, tagEnd)) {
                                    alreadyInjected = true
                                }
                                if (!selfClosing) {
                                    // Script content is skipped up to its end tag, so a "<head>"
                                    // inside a string literal is not taken as a tag.
                                    next = skipRawTextEnd(html, next, "script")
                                }
                            }
                            "textarea", "style", "title", "noscript" -> if (!selfClosing) {
                                // These elements hold text, so markup-like strings inside them are
                                // skipped the same way.
                                next = skipRawTextEnd(html, next, tagName)
                            }
                            "head" -> if (headEnd < 0) {
                                // Only the first opening head tag counts; closing tags never set
                                // an offset.
                                headEnd = next
                            }
                            "html" -> if (htmlEnd < 0) {
                                htmlEnd = next
                            }
                        }
                    }

                    index = next
                }
            }
        }

        return HtmlScan(headEnd, htmlEnd, alreadyInjected)
    }

    /**
     * Name characters are letters, digits, '-' and ':'; returns start when the first character is
     * none of these.
     */
    private fun skipTagName(html: String, start: Int): Int {
        var index = start
        while (index < html.length) {
            val ch = html[index]
            if (!ch.isLetterOrDigit() && ch != '-' && ch != ':') {
                break
            }
            index++
        }
        return index
    }

    @VisibleForTesting
    internal fun redirectBounceHtml(targetUrl: String): String {
        val js = jsStringLiteral(targetUrl)
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta http-equiv=\"refresh\" content=\"0;url=${htmlAttribute(targetUrl)}\">" +
            "<script>location.replace($js);</script></head><body></body></html>"
    }

    /**
     * '&' is escaped first, so the entities added after it are not escaped twice.
     */
    private fun htmlAttribute(value: String): String = value
        .replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
        .replace("<", "&lt;").replace(">", "&gt;")

    private fun jsStringLiteral(value: String): String = "\"" + buildString {
        for (ch in value) when (ch) {
            '\\' -> append("\\\\"); '"' -> append("\\\""); '\'' -> append("\\'")
            '\n' -> append("\\n"); '\r' -> append("\\r"); '\u2028' -> append("\\u2028"); '\u2029' -> append("\\u2029")
            '<' -> append("\\u003c"); '>' -> append("\\u003e"); '&' -> append("\\u0026")
            else -> if (ch.code < 0x20) append("\\u").append(ch.code.toString(16).padStart(4, '0')) else append(ch)
        }
    } + "\""

    /**
     * 跳到 `<tag` 配对的 `</tag ...>` 结束标签之后；找不到则跳到末尾。
     *
     * 结束标签需要达到真实标签边界，因此 `</title2>` 不会误结束 `title`；带属性拼写
     * （`</title attr=">"` 等）下命中的 `>` 不视作结束标签的结束，避免属性值内的 `>` 导致跳过内容。
     */
    private fun skipRawTextEnd(html: String, start: Int, tagName: String): Int {
        val marker = "</$tagName"
        var index = start

        while (index < html.length) {
            // The search ignores case, so "</SCRIPT>" closes a script.
            val close = html.indexOf(marker, index, ignoreCase = true)
            if (close < 0) {
                return html.length
            }
            val boundary = close + marker.length
            // The character after the tag name must be '>', whitespace or end of input;
            // "</scripts>" is passed over and the search resumes after it.
            if (
                boundary < html.length &&
                html[boundary] != '>' &&
                !html[boundary].isWhitespace()
            ) {
                index = boundary
                continue
            }
            // The closing '>' is found quote-aware; with none, the rest of the document is treated
            // as raw text.
            val tagEnd = findTagClose(html, boundary)
            return if (tagEnd < 0) html.length else tagEnd + 1
        }

        return html.length
    }

    private fun scriptSrcIsClock(html: String, start: Int, end: Int): Boolean {
        // start >= end means the tag has no attribute text, as in "<script>".
        if (start >= end) {
            return false
        }
        val attrs = html.substring(start, end)
        // Only the first src match is used, taking whichever of the double-quoted, single-quoted
        // or unquoted groups is set.
        val match = SRC_ATTR.find(attrs) ?: return false
        val raw =
            match.groupValues[1].ifEmpty {
                match.groupValues[2].ifEmpty {
                    match.groupValues[3]
                }
            }
        return clockSrcPath(raw) == CLOCK_JS_PATH
    }

    // 取 src 的路径部分；无法解析为 URI 时去掉 query 与 fragment。
    private fun clockSrcPath(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty()) {
            return null
        }
        return try {
            // Relative values are prefixed with an https base so the path starts with '/':
            // "__tapsdk_web_clock__.js?x=1" gives "/__tapsdk_web_clock__.js".
            // "//host/__tapsdk_web_clock__.js" starts with '/' and parses with a host, giving the
            // same path.
            val uri =
                if (
                    value.startsWith("http://") ||
                    value.startsWith("https://") ||
                    value.startsWith("/")
                ) {
                    URI(value)
                } else {
                    URI("https://local.invalid/$value")
                }
            uri.path
        } catch (_: Exception) {
            // When URI rejects the text, for example because it contains spaces, the value is cut
            // at the first '?' or '#'.
            value.substringBefore('?').substringBefore('#')
        }
    }

    // 查找标签结束的 '>'，跳过引号内的内容；找不到时返回 -1。
    private fun findTagClose(html: String, from: Int): Int {
        // A quote opens a run that only the same character closes, so the '>' inside "x>y" is
        // skipped; an unclosed quote yields -1.
        var quote: Char? = null
        var index = from
        while (index < html.length) {
            val ch = html[index]
            when {
                quote != null -> if (ch == quote) quote = null
                ch == '"' || ch == '\'' -> quote = ch
                ch == '>' -> return index
            }
            index++
        }
        return -1
    }

    /**
     * Replays everything already consumed, bytes then overflow, before the remainder, so the
     * reader sees the original byte sequence: for a 3 MB source that is 2,097,152 + 1 buffered
     * bytes, then the rest.
     */
    private fun replayUnread(read: BoundedRead, source: InputStream): InputStream {
        return SequenceInputStream(
            ByteArrayInputStream(read.bytes + read.overflow),
            source,
        )
    }

    /**
     * Matches a double-quoted value, a single-quoted value, or an unquoted value ending at
     * whitespace or '>'.
     */
    private val SRC_ATTR = Regex("src\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE)
    /**
     * 300 and 304 are absent, so they take the normal body path, where
     * statusCodeForWebResourceResponse turns them into 200.
     */
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

    /**
     * 生成替换页面 `Date` 的时钟脚本，时间基准取自 [TapTime]。
     */
    @Suppress("ktlint:standard:no-trailing-spaces")
    internal fun webClockPatchScript(timeMs: Long = TapTime.currentTimeInMillis): String = """
            (function(){
              try {
                var tapTime = $timeMs;
                var originPerf = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                window.__TAPSDK_WEB_CLOCK__ = {
                  tapTime: tapTime,
                  originPerf: originPerf,
                  nativeSynced: false
                };
                if (window.__TAPSDK_WEB_CLOCK_PATCHED__) return;
                window.__TAPSDK_WEB_CLOCK_PATCHED__ = true;
                var NativeDate = Date;
                function now() {
                  var state = window.__TAPSDK_WEB_CLOCK__;
                  var p = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                  try {
                    if (window.TapSDKTime && window.TapSDKTime.now) {
                      if (!state.nativeSynced || (p - state.originPerf) > 250) {
                        var nativeNow = Number(window.TapSDKTime.now());
                        if (!isNaN(nativeNow)) {
                          state.tapTime = nativeNow;
                          state.originPerf = p;
                          state.nativeSynced = true;
                          return nativeNow;
                        }
                      }
                    }
                  } catch (e) {}
                  return state.tapTime + (p - state.originPerf);
                }
                function TapDate(a, b, c, d, e, f, g) {
                  var date;
                  if (this instanceof TapDate || this instanceof NativeDate) {
                    switch (arguments.length) {
                      case 0: date = new NativeDate(now()); break;
                      case 1: date = new NativeDate(a); break;
                      case 2: date = new NativeDate(a, b); break;
                      case 3: date = new NativeDate(a, b, c); break;
                      case 4: date = new NativeDate(a, b, c, d); break;
                      case 5: date = new NativeDate(a, b, c, d, e); break;
                      case 6: date = new NativeDate(a, b, c, d, e, f); break;
                      default: date = new NativeDate(a, b, c, d, e, f, g);
                    }
                    return date;
                  }
                  return (new NativeDate(now())).toString();
                }
                TapDate.now = now;
                TapDate.parse = NativeDate.parse;
                TapDate.UTC = NativeDate.UTC;
                TapDate.prototype = NativeDate.prototype;
                Date = TapDate;
              } catch (e) {}
            })();
        """.trimIndent()
}
