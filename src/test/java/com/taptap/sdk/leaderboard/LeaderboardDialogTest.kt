/*
 * Opens the leaderboard dialog on a Robolectric Activity and checks the WebView's URL and headers,
 * the close button and back key, that a second open is ignored, and the page bridge calls. setUp
 * initializes the module with a client id before each test because the loaded URL and the tapEnv
 * reply are expected to carry it. Opening and closing show their effect only after posted work
 * runs, so each action is followed by idle before shown looks up the dialog fragment and webView
 * digs the WebView out of its container.
 */
package com.taptap.sdk.leaderboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewFactory
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress
import com.taptap.sdk.kit.TapTapSdkOptions
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.dialog.PlatformLeaderboardDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeaderboardDialogTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // client-1 is asserted later in the query string and in the tapEnv JSON.
        LeaderboardInitializeTask.init(TapTapSdkOptions(clientId = "client-1", region = TapTapSdkOptions.Region.GLOBAL))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): PlatformLeaderboardDialogFragment {
        TapTapLeaderboard.openLeaderboard(activity, "lb-7", "friends")
        idle()
        // The !! fails the test when no dialog, or more than one, is showing.
        return shown()!!
    }

    /**
     * singleOrNull gives null for none and for several, so a duplicate dialog also fails the
     * checks.
     */
    private fun shown() = activity.fragmentManager.fragments.filterIsInstance<PlatformLeaderboardDialogFragment>().singleOrNull()

    /**
     * The container's first child must be the progress wrapper; any other layout throws
     * ClassCastException here.
     */
    private fun webView(fragment: PlatformLeaderboardDialogFragment): WebView =
        (fragment.view!!.findViewById<ViewGroup>(R.id.web_view_container)!!.getChildAt(0)
            as TapSDKWebViewProgress.ProgressWebViewContainer).webView

    @Test
    fun opensAndLoadsLeaderboardUrlWithUserAgent() {
        val web = shadowOf(webView(open()))

        val url = Uri.parse(web.lastLoadedUrl)
        // With the GLOBAL region set in setUp, the dialog is expected to load from this host.
        assertEquals("sdk.two.example", url.host)
        assertEquals("client-1", url.getQueryParameter("client_id"))
        assertEquals("lb-7", url.getQueryParameter("leaderboard_id"))
        assertEquals("friends", url.getQueryParameter("collection"))
        assertTrue(web.lastAdditionalHttpHeaders["User-Agent"]!!.isNotBlank())
    }

    @Test
    fun closeButtonAndBackKeyCloseIt() {
        open().view!!.findViewById<View>(R.id.leaderboard_web_close)!!.performClick()
        idle()
        assertNull(shown())

        open()
        // Back on key down alone must not close; only the matching key up closes the dialog, and
        // the host Activity stays open.
        activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(shown() != null)
        activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertNull(shown())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun secondOpenWhileShownIsIgnored() {
        val first = open()
        // A second open with other ids while one is showing must leave the first fragment in
        // place.
        TapTapLeaderboard.openLeaderboard(activity, "other", "public")
        idle()
        assertSame(first, shown())
    }

    @Test
    fun pageShowNativeCloseHidesAndShowsTheButton() {
        val fragment = open()
        val bridge = shadowOf(webView(fragment)).getJavascriptInterface(TapSDKWebViewFactory.JS_BRIDGE_NAME)
            as TapSDKWebViewFactory.JSBridge
        val close = fragment.view!!.findViewById<View>(R.id.leaderboard_web_close)!!

        // The page passes its arguments as a JSON string with a boolean show field.
        bridge.call("showNativeClose", """{"show":false}""")
        idle()
        assertEquals(View.GONE, close.visibility)
        bridge.call("showNativeClose", """{"show":true}""")
        idle()
        assertEquals(View.VISIBLE, close.visibility)
        assertTrue(bridge.call("tapEnv", null)!!.contains("\"clientId\":\"client-1\""))
    }

    @Test
    fun pageSharesAnImageThroughTheChooser() {
        val shared = mutableListOf<String>()
        TapTapLeaderboard.shareCallback = object : TapTapLeaderboard.ShareCallback {
            override fun onShareSuccess(result: String) { shared += result }
            override fun onShareFailed(throwable: Throwable) { shared += "failed $throwable" }
        }
        val bridge = shadowOf(webView(open())).getJavascriptInterface(TapSDKWebViewFactory.JS_BRIDGE_NAME)
            as TapSDKWebViewFactory.JSBridge

        // A small PNG data URI; the share is expected to hand the callback a content URI and start
        // a chooser intent.
        bridge.call("openImgShareWindow", """{"image":"data:image/png;base64,iVBORw0KGgo="}""")
        idle()
        // Cleared before the assertions so a failing assertion can't leave this callback set for
        // later tests.
        TapTapLeaderboard.shareCallback = null

        assertEquals("content", Uri.parse(shared.single()).scheme)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }
}
