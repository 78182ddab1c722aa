/*
 * Shows a full-screen, transparent, non-focusable dialog that hosts a web view loading a
 * leaderboard page. The companion's show entry points run on the UI thread, drop the call if the
 * activity is finishing or destroyed, and add the fragment under a fixed tag only when none is
 * present. In onCreate the JSON arguments are decoded. In onViewCreated the web view is built with
 * its JS bridge handlers, a main-thread coroutine is started that loads the URL once the view
 * model reports success, and the view model is asked for that URL. While the fragment is started,
 * a guard on the host activity's window turns back presses into hide(), and storage-permission
 * requests from the save-image handler are bridged through a CompletableDeferred.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

import com.taptap.sdk.components.androidx.immersive.ImmersiveUtils
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewFactory
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress
import com.taptap.sdk.components.androidx.webview.inteceptor.DefaultInterceptor
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.NativeCloseHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.OpenUserProfileDialogHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.SaveImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.ShareImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkCommonParamsHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkEnvHandler
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.time.TapWebClock
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.LeaderboardFactory
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.databinding.DialogFragmentLeaderboardBinding
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.ui.ILeaderboardDialogFragment
import com.taptap.sdk.leaderboard.ui.UiState
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PlatformLeaderboardDialogFragment : DialogFragment(), ILeaderboardDialogFragment {

    /**
     * Owned by this fragment rather than the activity, so the view model lives only as long as the
     * fragment and is released when onDestroy clears this store.
     */
    private val viewModelStore = ViewModelStore()

    /**
     * Built on first access, which is the collector or loadData; later accesses return the same
     * instance from viewModelStore, with the factory given the SDK options held by
     * LeaderboardInitializeTask.
     */
    private val viewModel: LeaderboardViewModel by lazy {
        ViewModelProvider(viewModelStore, LeaderboardFactory(LeaderboardInitializeTask.sdkOptions))[LeaderboardViewModel::class.java]
    }

    private var saveImageHandler: SaveImageHandler? = null
    /**
     * Assigned only when the arguments bundle carries EXTRA_ARGUMENTS; if it is left unset,
     * loadData throws UninitializedPropertyAccessException.
     */
    private lateinit var dialogArgs: LeaderboardDialogArguments
    /**
     * Non-null only between onStart and onStop or onDestroyView, so at most one guard wraps the
     * host window at a time.
     */
    private var hostBackGuard: HostBackGuard? = null
    private val loginService by lazy {
        ServiceManager.getService(LoginService::class.java)
    }

    private var progressWebViewContainer: TapSDKWebViewProgress.ProgressWebViewContainer? = null
    /**
     * Created per view and cancelled in onDestroyView, so the state collector stops together with
     * the web view it loads into.
     */
    private var scope: CoroutineScope? = null

    private var _binding: DialogFragmentLeaderboardBinding? = null
    /**
     * Throwing accessor for view-lifetime code; the showNativeClose callback reads _binding
     * instead, so a late call after onDestroyView is ignored.
     */
    private val binding get() = _binding
        ?: throw IllegalStateException("DialogFragmentLeaderboardBinding is only valid between onCreateView and onDestroyView.")

    /**
     * Result of the single in-flight storage request; completed by onRequestPermissionsResult, or
     * with false on teardown or when a newer request replaces it.
     */
    private var permissionDeferred: CompletableDeferred<Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE：全屏无标题
        setStyle(STYLE_NO_TITLE, R.style.com_taptap_sdk_leaderboard_androidx_fullscreen_dialog)
        // Decoded with TapJson.json, while newInstance encodes with the default Json; a missing
        // bundle or string leaves dialogArgs unset.
        arguments?.getString(EXTRA_ARGUMENTS)?.let {
            dialogArgs = TapJson.json.decodeFromString<LeaderboardDialogArguments>(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            applyWindowStyle(window)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentLeaderboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a host activity no scope, handler, web view or URL request is created; the
        // null-safe calls in onDestroyView cope with that.
        val context = activity ?: return

        scope = MainScope()
        // The requester suspends in requestPermission until the system prompt answers or the view
        // is torn down.
        saveImageHandler = SaveImageHandler("saveImage", context).apply {
            setPermissionRequester { permission -> requestPermission(permission) }
        }   // 保存回调处理器

        // 组装 webview
        val webview = configureWebviewContainer(context, saveImageHandler!!)
        // scope was assigned just above, so the non-null assertion holds; the collector is
        // launched before loadData asks for the URL.
        setupObservers(webview, scope!!)
        loadData()

        // The native close button, which the page can show or hide through the showNativeClose
        // bridge, dismisses the dialog.
        binding.leaderboardWebClose.setDebounceClickListener { hide() }
    }

    /**
     * Clearing the private store releases the view model when the fragment itself goes, not just
     * its view.
     */
    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The guard is removed first so back presses stop reaching a dialog being torn down;
        // completing the permission with false resumes any coroutine still awaiting it; the
        // binding is released last.
        uninstallHostBackGuard()
        saveImageHandler?.cleanup()
        saveImageHandler = null
        progressWebViewContainer?.cleanup()
        progressWebViewContainer?.destroy()
        progressWebViewContainer = null
        scope?.cancel()
        scope = null
        completePermission(false)
        _binding = null
        super.onDestroyView()
    }

    /** 每次显示都重新应用全屏样式 */
    override fun onStart() {
        applyWindowStyle(dialog?.window)
        super.onStart()
        // The null check inside installHostBackGuard stops repeated onStart calls from stacking
        // guards.
        installHostBackGuard()
    }

    override fun onStop() {
        uninstallHostBackGuard()
        super.onStop()
    }

    override fun hide() {
        // Dismissal that tolerates state loss, so the back guard, the page's finish callback and
        // the close button can all call it even after the state is saved.
        dismissAllowingStateLoss()
    }

    private fun uninstallHostBackGuard() {
        hostBackGuard?.uninstall()
        hostBackGuard = null
    }

    private fun installHostBackGuard() {
        val activity = activity ?: return
        // Returning when a guard already exists avoids wrapping an already wrapped window
        // callback, which would make uninstall restore the wrong one.
        if (hostBackGuard != null) return
        hostBackGuard = HostBackGuard(activity) { hide() }.also { guard ->
            guard.install()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request code resolves the deferred; empty grantResults makes
        // firstOrNull null, which counts as denied.
        if (requestCode != REQUEST_STORAGE_PERMISSION) return
        completePermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    override fun show(activity: Activity) {
        // Shows this instance through the shared path, which does nothing if a fragment with TAG
        // is already added.
        dispatchOnUiThread(activity) { show(activity.fragmentManager, this) }
    }

    /**
     * 配置全屏样式
     * - 全屏、透明背景
     * - 开启硬件加速，窗口不获取焦点，不使背景变暗
     * - 状态栏/导航栏沉浸式
     */
    private fun applyWindowStyle(window: Window?) {
        if (window == null) {
            return
        }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The mask includes FLAG_DIM_BEHIND but the value omits it, so dimming is cleared while
        // hardware acceleration and non-focusable are set; a non-focusable window leaves key
        // events to the host window, which HostBackGuard handles.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )
        val params = window.attributes.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            dimAmount = 0f
        }
        window.attributes = params
        // Applies the MATCH_PARENT size to the window again after the attributes are reassigned.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ImmersiveUtils.applyImmersiveSettgings(window)
    }

    private fun configureWebviewContainer(context: Activity, saveImageHandler: SaveImageHandler): WebView {
        val applicationContext = context.applicationContext
        // The web view uses the application context while the handlers receive the activity; the
        // share callbacks are read from TapTapLeaderboard at call time, but tapEnv gets whether a
        // share callback existed at build time, and getCommonParams gets the access token captured
        // once here.
        val webview = TapSDKWebViewFactory.create(applicationContext)
            .applyTapSDKBasicSettings()
            .withDefaultWebViewClient(RealChain(listOf(DefaultInterceptor())))
            .withDefaultWebChromeClient()
            .withCookies("https://www.cookie-host.example/", mapOf("skip_captcha" to "1"))
            .withWebContentsDebuggingEnabled(false)
            .registerJSBridgeHandler(saveImageHandler)
            .registerJSBridgeHandler(
                ShareImageHandler(
                    "openImgShareWindow",
                    context,
                    { result -> TapTapLeaderboard.shareCallback?.onShareSuccess(result) },
                    { throwable -> TapTapLeaderboard.shareCallback?.onShareFailed(throwable) }
                )
            )
            .registerJSBridgeHandler(
                NativeCloseHandler("showNativeClose", context) { show ->
                    _binding?.let { bindings ->
                        if (show) bindings.leaderboardWebClose.visible() else bindings.leaderboardWebClose.gone()
                    }
                }
            )
            .registerJSBridgeHandler(
                OpenUserProfileDialogHandler("openTapUserCard", context) { openId ->
                    TapTapLeaderboard.showTapUserProfile(context, openId)
                }
            )
            .registerJSBridgeHandler(
                TapSdkEnvHandler(
                    "tapEnv",
                    context,
                    LeaderboardInitializeTask.sdkOptions,
                    TapTapLeaderboard.shareCallback != null
                )
            )
            .registerJSBridgeHandler(
                TapSdkCommonParamsHandler(
                    "getCommonParams",
                    context,
                    LeaderboardInitializeTask.sdkOptions,
                    accessToken = getAccessTokenByLoginService(loginService)
                )
            )
            .build()
        // The wrapper, not the bare web view, is added to the layout and kept for cleanup and
        // destroy in onDestroyView; its finish callback dismisses the dialog.
        progressWebViewContainer = TapSDKWebViewProgress.wrapWithProgressBar(
            context = context,
            webView = webview,
            finishCallBack = { hide() },
            isLaunchNotify = true
        )
        binding.webViewContainer.addView(progressWebViewContainer!!, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return webview
    }

    private fun getAccessTokenByLoginService(loginService: LoginService?): String? {
        // Null when no login service is registered, no account is signed in or the account has no
        // sdkToken; otherwise the token serialized to a JSON string.
        return loginService?.currentTapAccount?.sdkToken?.let {
            Json.encodeToString(it)
        }
    }

    private suspend fun requestPermission(permission: String): Boolean {
        // Any permission other than WRITE_EXTERNAL_STORAGE is reported as denied without
        // prompting.
        if (permission != Manifest.permission.WRITE_EXTERNAL_STORAGE) return false
        val hostActivity = activity ?: return false
        if (hostActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true
        // requestPermissions needs an attached fragment, so a detached one reports denial.
        if (!isAdded) return false
        // Any earlier waiter is resolved with false first, so replacing it never leaves a
        // coroutine suspended forever.
        completePermission(false)
        val deferred = CompletableDeferred<Boolean>()
        permissionDeferred = deferred
        // Example: not yet granted, prompt shown, user allows; onRequestPermissionsResult gets
        // PERMISSION_GRANTED first, completes true and await returns true. Any throwable from the
        // request or the wait clears the deferred and yields false.
        return try {
            requestPermissions(arrayOf(permission), REQUEST_STORAGE_PERMISSION)
            deferred.await()
        } catch (_: Throwable) {
            completePermission(false)
            false
        }
    }

    private fun setupObservers(webview: WebView, scope: CoroutineScope) {
        scope.launch {
            // Only Success states load a page; any other state is ignored, so the web view keeps
            // whatever it already shows.
            viewModel.webViewState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        // state.data goes to TapWebClock.load along with a loader that passes the
                        // target and headers to loadUrl.
                        TapWebClock.load(webview, state.data) { target, headers ->
                            webview.loadUrl(target, headers)
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    private fun loadData() {
        // Depends on dialogArgs having been decoded in onCreate.
        viewModel.getLeaderboardUrl(dialogArgs.leaderboardId, dialogArgs.collection)
    }

    private fun completePermission(result: Boolean) {
        // complete has no effect on an already completed deferred; clearing the field turns later
        // calls into no-ops until a new request sets it.
        permissionDeferred?.complete(result)
        permissionDeferred = null
    }

    /**
     * Intercepts back on the host activity's window, since the dialog window is non-focusable and
     * key events go to the host.
     */
    private class HostBackGuard(
        private val activity: Activity,
        private val onBack: () -> Unit
    ) {
        /**
         * Captured once at construction; install wraps it and uninstall puts it back.
         */
        private val originalCallback = activity.window?.callback
        private var installedCallback: Window.Callback? = null
        private var backInvokedCallback: OnBackInvokedCallback? = null

        fun install() {
            val window = activity.window ?: return
            // With no window or no existing callback nothing is installed and back is not
            // intercepted.
            val original = originalCallback ?: return
            // 拦截宿主窗口的返回键，其余事件交给原回调
            installedCallback = object : Window.Callback by original {
                override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                        // Every back event is consumed, but onBack runs only on ACTION_UP, so one
                        // press dismisses once.
                        if (event.action == KeyEvent.ACTION_UP) {
                            onBack()
                        }
                        return true
                    }
                    return original.dispatchKeyEvent(event)
                }
            }.also {
                window.callback = it
            }
            // From API 33, back can arrive through OnBackInvokedDispatcher instead of key events,
            // so a callback is also registered at overlay priority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                backInvokedCallback = OnBackInvokedCallback { onBack() }
                    .also {
                        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                            OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                            it
                        )
                    }
            }
        }

        fun uninstall() {
            val window = activity.window
            // The original is restored only if this wrapper is still on the window; a callback set
            // by someone else after install is left alone.
            if (window != null && installedCallback != null && window.callback === installedCallback) {
                window.callback = originalCallback
            }
            installedCallback = null
            backInvokedCallback?.let { callback ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Failures while unregistering are swallowed so teardown goes on.
                    runCatching {
                        activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(
                            callback
                        )
                    }
                }
            }
            backInvokedCallback = null
        }
    }

    internal companion object {
        /**
         * Matched in onRequestPermissionsResult to find this fragment's storage request.
         */
        private const val REQUEST_STORAGE_PERMISSION = 1001
        private const val EXTRA_ARGUMENTS = "extra_com_taptap_sdk_leaderboard_androidx_leaderboard"
        /**
         * Fragment tag used by the duplicate check in show.
         */
        private const val TAG = "com_taptap_sdk_leaderboard_androidx_platform_leaderboard_dialog"

        private fun dispatchOnUiThread(activity: Activity, action: Runnable) {
            val runnable = Runnable {
                // Dropped silently when the activity is finishing or destroyed, so nothing is
                // added to a dying host.
                if (activity.isFinishing || activity.isDestroyed) {
                    return@Runnable
                }
                action.run()
            }
            // Runs inline on the main thread; otherwise it is posted through runOnUiThread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run()
            } else {
                activity.runOnUiThread(runnable)
            }
        }

        fun newInstance(arguments: LeaderboardDialogArguments): PlatformLeaderboardDialogFragment {
            return PlatformLeaderboardDialogFragment().apply {
                this.arguments = Bundle().apply {
                    // Encoded with the default Json; onCreate decodes it with TapJson.json.
                    putString(EXTRA_ARGUMENTS, Json.encodeToString(arguments))
                }
            }
        }

        fun show(activity: Activity, arguments: LeaderboardDialogArguments) {
            dispatchOnUiThread(activity) {
                show(activity.fragmentManager, newInstance(arguments))
            }
        }

        private fun show(manager: FragmentManager, fragment: PlatformLeaderboardDialogFragment) {
            // Any fragment already under TAG, from either show path, makes this a no-op, so only
            // one leaderboard dialog is added per FragmentManager; commitAllowingStateLoss lets
            // the add go through after the state is saved.
            if (manager.findFragmentByTag(TAG) != null) return
            manager.beginTransaction()
                .add(fragment, TAG)
                .commitAllowingStateLoss()
        }
    }
}
