/*
 * Holds a Bitmap inside a Binder so that a Bundle can carry it as an object reference. getBitmap
 * returns that same instance.
 */
package widget.crop

import android.graphics.Bitmap
import android.os.Binder

class BitmapBinder(private val bitmap: Bitmap) : Binder() {
    fun getBitmap(): Bitmap = bitmap
}
