/*
 * Exercises TapWebClock against a loopback HTTP server under Robolectric. load must add a
 * User-Agent and install the time interface once; fetchInjectedDocument must add the clock script
 * to HTML, turn redirects into a bounce page and pass through bodies it can't rewrite;
 * injectIntoResponse and the default interceptor chain serve the script. Each test registers
 * handlers on a fresh server bound to a free port and fetches through fetch. A RecordingSink
 * collects Set-Cookie values so they can be checked after the fetch removes them from the
 * document.
 */
package com.taptap.sdk.kit.internal.time

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewFactory
import com.taptap.sdk.components.androidx.webview.inteceptor.DefaultInterceptor
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TapWebClockTest {

    private lateinit var server: HttpServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Port 0 lets the OS pick a free port, read back by url; a backlog of 0 uses the system
        // default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Must be called before fetch, since a path with no context gets the server's 404.
     */
    private fun serve(path: String, status: Int, body: ByteArray, vararg headers: Pair<String, String>) {
        server.createContext(path) { exchange ->
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // HttpServer treats a length of 0 as chunked streaming and -1 as no body, so empty
            // bodies such as the 302 are sent with -1.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private class RecordingSink : TapWebClock.CookieSink {
        val saved = mutableListOf<String>()
        /**
         * Returning null sends no cookies with the request; saveFromResponse appends, so the sink
         * keeps every Set-Cookie value in arrival order.
         */
        override fun getCookie(url: String): String? = null
        override fun saveFromResponse(url: String, setCookies: List<String>) {
            saved += setCookies
        }
    }

    private fun fetch(path: String, sink: TapWebClock.CookieSink = RecordingSink()) =
        TapWebClock.fetchInjectedDocument(url(path), emptyMap(), isAllowedUrl = { true }, cookies = sink)

    @Test
    fun loadAddsUserAgentUnlessGivenAndInstallsInterfaceOnce() {
        var installs = 0
        // Counting addJavascriptInterface calls shows that the second load reuses the installed
        // interface rather than adding it again.
        val view = object : WebView(context) {
            override fun addJavascriptInterface(target: Any, name: String) {
                installs++
                super.addJavascriptInterface(target, name)
            }
        }
        // The view's own agent is what load is expected to copy into the headers when the caller
        // gives none.
        view.settings.userAgentString = "TestAgent/1"
        val loads = mutableListOf<Map<String, String>>()
        TapWebClock.load(view, "https://sdk.one.example/page") { _, headers -> loads += headers }
        TapWebClock.load(view, "https://sdk.one.example/page", mapOf("user-agent" to "Mine")) { _, headers -> loads += headers }

        assertEquals("TestAgent/1", loads[0]["User-Agent"])
        // A caller's header, even in lower case, suppresses the added User-Agent: the map passes
        // through with only that key.
        assertEquals(mapOf("user-agent" to "Mine"), loads[1])
        assertEquals(1, installs)
        assertTrue(shadowOf(view).getJavascriptInterface("TapSDKTime") is TapTimeJavascriptInterface)
    }

    @Test
    fun mainDocumentGetsClockScriptOnceAndSavesCookies() {
        serve("/doc", 200, "<html><head><title>t</title></head><body>hi</body></html>".toByteArray(),
            "Content-Type" to "text/html; charset=utf-8", "Set-Cookie" to "sid=1; Path=/")
        val sink = RecordingSink()

        val document = fetch("/doc", sink)!!

        // The script path is escaped so its dots and slashes match literally; a count of exactly
        // one shows a single tag was added.
        assertEquals(1, Regex(Regex.escape(TapWebClock.CLOCK_JS_PATH)).findAll(document.html).count())
        assertTrue(document.html.contains("<body>hi</body>"))
        assertEquals(listOf("sid=1; Path=/"), sink.saved)
        // The cookie went to the sink, and the header is absent from what the WebView would see.
        assertNull(document.header("Set-Cookie"))
        // Injecting into already injected HTML must not add a second tag.
        val again = TapWebClock.injectIntoHtml(document.html)
        assertEquals(1, Regex(Regex.escape(TapWebClock.CLOCK_JS_PATH)).findAll(again).count())
    }

    @Test
    fun redirectBecomesBouncePage() {
        // An empty body with a relative Location, which the fetch has to resolve against the
        // request URL.
        serve("/moved", 302, ByteArray(0), "Location" to "/target")

        val document = fetch("/moved")!!

        assertEquals(200, document.statusCode)
        // The redirect is served as a 200 page whose html equals redirectBounceHtml for the
        // absolute target, here the loopback URL ending in /target.
        assertEquals(TapWebClock.redirectBounceHtml(url("/target")), document.html)
    }

    @Test
    fun overLimitAndUndecodableBodiesPassThroughUnchanged() {
        // MAX_HTML_BYTES + 10 bytes with values cycling 0 to 250 is over the size limit, so the
        // body must come back byte for byte.
        val big = ByteArray(TapWebClock.MAX_HTML_BYTES + 10) { (it % 251).toByte() }
        serve("/big", 200, big, "Content-Type" to "text/html")
        val packed = byteArrayOf(1, 2, 3, 4, 5)
        // Bytes that aren't valid brotli under a br encoding can't be decoded, so both body and
        // Content-Encoding must be returned unchanged.
        serve("/br", 200, packed, "Content-Type" to "text/html", "Content-Encoding" to "br")

        assertArrayEquals(big, fetch("/big")!!.openBody().use { it.readBytes() })
        val undecodable = fetch("/br")!!
        assertArrayEquals(packed, undecodable.openBody().use { it.readBytes() })
        assertEquals("br", undecodable.header("Content-Encoding"))
    }

    /**
     * mainFrame defaults to false, as for subresource requests such as the script fetch.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun injectIntoResponseServesAnUnsetStatusAsOk() {
        // The three-argument constructor leaves the status unset; injectIntoResponse must still
        // report 200.
        val page = WebResourceResponse("text/html", "utf-8", "<html><head></head><body>x</body></html>".byteInputStream())

        val patched = TapWebClock.injectIntoResponse(request("https://sdk.one.example/page", mainFrame = true), page)!!

        assertEquals(200, patched.statusCode)
        assertTrue(patched.data.readBytes().decodeToString().contains(TapWebClock.CLOCK_JS_PATH))
    }

    @Test
    fun clockScriptServedOnlyForAllowedHostsThroughTheDefaultInterceptor() {
        // Built through the factory with only DefaultInterceptor, so the script comes from the
        // interceptor chain rather than a direct TapWebClock call.
        val view = TapSDKWebViewFactory.create(context)
            .withDefaultWebViewClient(RealChain(listOf(DefaultInterceptor())))
            .build()
        val client = shadowOf(view).webViewClient

        // The ?v=1 query must not stop the path from matching.
        val script = client.shouldInterceptRequest(view, request("https://api.sdk.one.example${TapWebClock.CLOCK_JS_PATH}?v=1"))
        assertNotNull(script)
        assertEquals("application/javascript", script!!.mimeType)
        assertEquals("no-store", script.responseHeaders["Cache-Control"])
        // A host that merely ends in the allowed name, a plain-http URL and another path on the
        // allowed host all give null, so those requests fall through to the network.
        assertNull(client.shouldInterceptRequest(view, request("https://evilsdk.one.example${TapWebClock.CLOCK_JS_PATH}")))
        assertNull(client.shouldInterceptRequest(view, request("http://sdk.one.example${TapWebClock.CLOCK_JS_PATH}")))
        assertNull(client.shouldInterceptRequest(view, request("https://sdk.one.example/other.js")))
    }
}
