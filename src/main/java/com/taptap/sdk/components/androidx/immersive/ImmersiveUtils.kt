package com.taptap.sdk.components.androidx.immersive

import android.view.View
import android.view.Window

object ImmersiveUtils {

    /** Lays the window out behind the system bars and hides them until the user swipes. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun applyImmersiveSettgings(window: Window) {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
