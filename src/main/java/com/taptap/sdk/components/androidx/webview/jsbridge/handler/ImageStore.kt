/*
 * Turns a page's image text into a mime type and bytes, and writes those bytes as a new entry in
 * the shared MediaStore pictures collection.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

/** Images that pages hand over as `data:<mime>;base64,<bytes>` (or bare base64 PNG). */
internal object ImageStore {

    class Image(val mime: String, val bytes: ByteArray)

    fun decode(image: String?): Image? {
        if (image.isNullOrBlank()) return null
        val comma = image.indexOf(',')
        val mime = if (image.startsWith("data:") && comma > 0) {
            // For data:image/jpeg;base64,... the part between data: and the comma is cut at the
            // semicolon to image/jpeg. An empty part gives image/png.
            image.substring(5, comma).substringBefore(';').ifBlank { "image/png" }
        } else {
            "image/png"
        }
        /**
         * With no comma the index is -1, so the whole text is decoded. Bad base64 or zero decoded
         * bytes give null.
         */
        return runCatching { Image(mime, Base64.decode(image.substring(comma + 1), Base64.DEFAULT)) }
            .getOrNull()
            ?.takeIf { it.bytes.isNotEmpty() }
    }

    /** Writes [image] to the shared pictures collection and returns its content Uri. */
    fun insert(context: Context, image: Image): Uri {
        val values = ContentValues().apply {
            // The extension is the mime subtype, so an image/png is saved as tapsdk_<millis>.png.
            put(MediaStore.Images.Media.DISPLAY_NAME, "tapsdk_${System.currentTimeMillis()}.${image.mime.substringAfter('/')}")
            put(MediaStore.Images.Media.MIME_TYPE, image.mime)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("The pictures collection refused the image")
        val output = resolver.openOutputStream(uri) ?: throw IllegalStateException("Cannot write $uri")
        output.use { it.write(image.bytes) }
        return uri
    }
}
