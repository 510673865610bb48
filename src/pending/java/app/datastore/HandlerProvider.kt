package app.datastore

import android.os.Handler
import widget.element.ScreenElement

/** A rendered root that elements and commands post their work to. */
interface HandlerProvider {
    fun getHandler(): Handler

    fun getRoot(): ScreenElement?

    fun getUpdateTime(): Long
}
