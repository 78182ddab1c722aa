/*
 * Builds a configured WebView step by step. create wraps a new WebView in a Builder, and each
 * builder call changes that instance in place and returns the builder. build attaches a JSBridge
 * over the registered handlers, then returns the view. DefaultWebViewClient sends every request
 * through a RealChain and reports main-frame errors. DefaultWebChromeClient forwards load
 * progress. Both report through nullable lambdas that do nothing while unset.
 */
package com.taptap.sdk.components.androidx.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler

object TapSDKWebViewFactory {

    /** The name under which pages reach the registered bridge handlers. */
    const val JS_BRIDGE_NAME = "TapSDKBridge"

    @JvmStatic
    fun create(context: Context): Builder = Builder(WebView(context))

    class Builder internal constructor(private val webView: WebView) {

        // Keyed by handler name; registering a second handler with the same name replaces the
        // first.
        private val handlers = LinkedHashMap<String, JSBridgeHandler>()

        @SuppressLint("SetJavaScriptEnabled")
        fun applyTapSDKBasicSettings(): Builder = apply {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
        }

        fun withDefaultWebViewClient(chain: RealChain): Builder = apply {
            webView.webViewClient = DefaultWebViewClient(chain)
        }

        fun withDefaultWebChromeClient(): Builder = apply {
            webView.webChromeClient = DefaultWebChromeClient()
        }

        fun withCookies(url: String, cookies: Map<String, String>): Builder = apply {
            val manager = CookieManager.getInstance()
            // Each pair becomes its own name=value cookie for url; flush then writes the store to
            // disk.
            cookies.forEach { (name, value) -> manager.setCookie(url, "$name=$value") }
            manager.flush()
        }

        fun withWebContentsDebuggingEnabled(enabled: Boolean): Builder = apply {
            // This is a static WebView switch, so it applies to every WebView in the process, not
            // just this one.
            WebView.setWebContentsDebuggingEnabled(enabled)
        }

        fun registerJSBridgeHandler(handler: JSBridgeHandler): Builder = apply {
            handlers[handler.name] = handler
        }

        @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
        fun build(): WebView {
            if (handlers.isNotEmpty()) {
                // toMap copies the handlers, so ones registered after build never reach the page;
                // with no handlers, no bridge is added.
                webView.addJavascriptInterface(JSBridge(handlers.toMap()), JS_BRIDGE_NAME)
            }
            return webView
        }
    }

    /** The page's bridge: `TapSDKBridge.call(name, params)` answers with that handler's result. */
    class JSBridge internal constructor(private val handlers: Map<String, JSBridgeHandler>) {

        @JavascriptInterface
        fun call(name: String?, params: String?): String? = handlers[name]?.handle(params)
    }

    /** Answers requests through the interceptor chain and reports a main document that fails. */
    class DefaultWebViewClient internal constructor(private val chain: RealChain) : WebViewClient() {

        var onMainFrameError: (() -> Unit)? = null

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
            chain.proceed(view, request)

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Subresource errors are ignored; only a failed main document invokes the callback.
            if (request?.isForMainFrame == true) onMainFrameError?.invoke()
        }
    }

    /** Reports the page's load progress. */
    class DefaultWebChromeClient internal constructor() : WebChromeClient() {

        var onProgress: ((Int) -> Unit)? = null

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // newProgress runs from 0 to 100 as the page loads.
            onProgress?.invoke(newProgress)
        }
    }
}
