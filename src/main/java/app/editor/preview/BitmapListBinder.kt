/*
 * Wraps a list of possibly null bitmaps in a Binder so the list can travel inside a Bundle.
 */
package app.editor.preview

import android.graphics.Bitmap
import android.os.Binder

class BitmapListBinder(private val bitmaps: List<Bitmap?>) : Binder() {
    fun getBitmaps(): List<Bitmap?> = bitmaps
}
