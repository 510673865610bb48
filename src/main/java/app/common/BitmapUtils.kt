/*
 * Mirrors a bitmap top to bottom into a new copy and recycles the source; an already recycled
 * bitmap comes back unchanged.
 */
package app.common

import android.graphics.Bitmap
import android.graphics.Matrix

fun Bitmap.flipBitmapVertically(): Bitmap {
    if (this.isRecycled) {
        return this
    } else {
        val matrix = Matrix()
        matrix.postScale(1f, -1f, this.width / 2f, this.height / 2f)
        val bitmap = Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, true)
        this.recycle()
        return bitmap
    }
}
