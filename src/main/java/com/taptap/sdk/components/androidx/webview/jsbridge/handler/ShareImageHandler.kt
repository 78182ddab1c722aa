/*
 * Answers the page at once with whether its image decoded, and shares later on the UI thread. The
 * image goes into the pictures collection and is offered through a chooser with read access to its
 * Uri. The Uri text then goes to onSuccess.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.app.Activity
import android.content.Intent
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridgeHandler

/**
 * `{"image": "data:image/png;base64,..."}`: offers the image to the apps that share, and reports
 * the shared image's Uri, or why it could not be shared.
 */
class ShareImageHandler(
    name: String,
    context: Activity,
    private val onSuccess: (String) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) : JSBridgeHandler(name, context) {

    override fun handle(params: String?): String? {
        val image = ImageStore.decode(param(params, "image"))
        // If the activity is finishing or destroyed, this block never runs and neither callback is
        // told.
        runOnUi {
            try {
                // A null image still reaches this block and ends in onFailure with this message.
                requireNotNull(image) { "No readable image to share" }
                val uri = ImageStore.insert(context, image)
                val send = Intent(Intent.ACTION_SEND)
                    .setType(image.mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(send, null))
                onSuccess(uri.toString())
            } catch (e: Exception) {
                onFailure(e)
            }
        }
        return answer("success" to (image != null))
    }
}
