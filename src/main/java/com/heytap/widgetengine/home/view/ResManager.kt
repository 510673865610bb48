package com.heytap.widgetengine.home.view

import android.annotation.SuppressLint
import android.content.Context

/** Sizes of the system's own bars that the editor's screens lay out around. */
object ResManager {
    /** The status bar's height in pixels, 0 when the system doesn't say. */
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
