/*
 * Wraps a WebView in a FrameLayout with a thin horizontal progress bar over its top edge. The
 * container hooks into the WebView's chrome and web clients only when they are the factory's
 * default client types. Chrome progress moves the bar and hides it at 100, and a main-frame error
 * runs the failure action. cleanup unhooks both callbacks, and destroy removes the views and tears
 * the WebView down.
 */
package com.taptap.sdk.components.androidx.webview

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

object TapSDKWebViewProgress {

    /**
     * Puts [webView] in a container with a progress bar over its top edge. With [isLaunchNotify],
     * [finishCallBack] runs when the page can't be shown.
     */
    @JvmStatic
    fun wrapWithProgressBar(
        context: Context,
        webView: WebView,
        finishCallBack: () -> Unit,
        isLaunchNotify: Boolean,
    ): ProgressWebViewContainer =
        ProgressWebViewContainer(context, webView, if (isLaunchNotify) finishCallBack else null)

    class ProgressWebViewContainer internal constructor(
        context: Context,
        val webView: WebView,
        onPageFailed: (() -> Unit)?,
    ) : FrameLayout(context) {

        // The bar's max of 100 matches a full progress value of 100, which is also the value that
        // hides the bar.
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }

        init {
            addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Three density-independent pixels in device pixels, truncated and at least 1. Density
            // 2.75 gives 8.25, so 8 px. Density 0.25 gives 0, which is raised to 1.
            val barHeight = (3 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
            // The bar is added after the WebView, so it draws above the page.
            addView(progressBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight, Gravity.TOP))
            (webView.webChromeClient as? TapSDKWebViewFactory.DefaultWebChromeClient)?.onProgress = { progress ->
                progressBar.progress = progress
                progressBar.visibility = if (progress >= 100) View.GONE else View.VISIBLE
            }
            (webView.webViewClient as? TapSDKWebViewFactory.DefaultWebViewClient)?.onMainFrameError = onPageFailed
        }

        /** Stops reporting progress and failures. */
        fun cleanup() {
            (webView.webChromeClient as? TapSDKWebViewFactory.DefaultWebChromeClient)?.onProgress = null
            (webView.webViewClient as? TapSDKWebViewFactory.DefaultWebViewClient)?.onMainFrameError = null
        }

        /** Takes the WebView out and destroys it. */
        fun destroy() {
            removeAllViews()
            webView.stopLoading()
            webView.destroy()
        }
    }
}
