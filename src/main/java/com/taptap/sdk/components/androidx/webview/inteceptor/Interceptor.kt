package com.taptap.sdk.components.androidx.webview.inteceptor

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * One link of the WebView's request chain: it answers a request itself, or hands it on with
 * [Chain.proceed]. A null answer lets the WebView load the request normally.
 */
interface Interceptor {

    fun intercept(chain: Chain): WebResourceResponse?

    interface Chain {
        val view: WebView?
        val request: WebResourceRequest?

        fun proceed(view: WebView?, request: WebResourceRequest?): WebResourceResponse?
    }
}
