package com.taptap.sdk.components.androidx.webview.inteceptor

import android.webkit.WebResourceResponse
import com.taptap.sdk.kit.internal.time.TapWebClock

/**
 * Gives SDK pages the SDK clock: serves the clock script and rewrites main documents to load it.
 */
class DefaultInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): WebResourceResponse? =
        TapWebClock.intercept(chain.view, chain.request)
            ?: TapWebClock.rewriteMainDocument(chain.request)
            ?: chain.proceed(chain.view, chain.request)
}
