/*
 * Decodes the image during the bridge call and answers success as soon as it decodes. It then
 * saves the image in a main-thread coroutine and shows the outcome as a toast. cleanup cancels
 * that coroutine scope.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.Manifest
import android.app.Activity
import android.os.Build
import android.widget.Toast
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `{"image": "data:image/png;base64,..."}`: saves the image to the device's pictures. Before
 * Android 10 that needs the storage permission, asked through the permission requester first.
 */
class SaveImageHandler(name: String, context: Activity) : JSBridgeHandler(name, context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * While this is null, saves below Android 10 are never allowed.
     */
    private var permissionRequester: (suspend (String) -> Boolean)? = null

    fun setPermissionRequester(requester: suspend (String) -> Boolean) {
        permissionRequester = requester
    }

    override fun handle(params: String?): String? {
        val image = ImageStore.decode(param(params, "image")) ?: return answer("success" to false)
        scope.launch {
            // Android 10 and above skip the permission request. Below it, only a true answer from
            // the requester allows the save.
            val allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                permissionRequester?.invoke(Manifest.permission.WRITE_EXTERNAL_STORAGE) == true
            // The write runs on the IO dispatcher, and any exception from it counts as not saved.
            val saved = allowed && withContext(Dispatchers.IO) { runCatching { ImageStore.insert(context, image) }.isSuccess }
            Toast.makeText(context, if (saved) "Saved" else "Not saved", Toast.LENGTH_SHORT).show()
        }
        return answer("success" to true)
    }

    /** Ends saves still running, and the permission requester with them. */
    fun cleanup() {
        scope.cancel()
        permissionRequester = null
    }
}
