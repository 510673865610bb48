package binder

import com.heytap.widgetengine.ScreenElementRoot

/** Told when a root's bound data has loaded. */
fun interface LoadCallback {
    fun onLoad(root: ScreenElementRoot, tag: String, code: Int)
}
