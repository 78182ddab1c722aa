/*
 * Runs interceptors in list order: each proceed hands the request to the interceptor at index,
 * inside a new chain one step further on.
 */
package com.taptap.sdk.components.androidx.webview.inteceptor

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/** Runs [interceptors] in order from [index]. */
class RealChain(
    private val interceptors: List<Interceptor>,
    private val index: Int = 0,
    override val view: WebView? = null,
    override val request: WebResourceRequest? = null,
) : Interceptor.Chain {

    override fun proceed(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Past the last interceptor the answer is null, and the WebView loads the request itself.
        val interceptor = interceptors.getOrNull(index) ?: return null
        return interceptor.intercept(RealChain(interceptors, index + 1, view, request))
    }
}
