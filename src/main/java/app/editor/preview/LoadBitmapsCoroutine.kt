/*
 * Decodes one bitmap per URI currently held in the result flow. Only URIs from outside the app's
 * files directory are downsampled and center-cropped; app-local ones decode at sample size 1
 * without cropping. A failed decode stays as a null entry, so positions still line up with the URI
 * list.
 */
package app.editor.preview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.display2.SampleSizeCalculator

fun loadBitmapsCoroutine(
    fragment: PrimaryFragment,
    screenWidth: Int
): List<Bitmap?> {
    return PrimaryFragment.getResultFlow(fragment).value.first.map { uri ->
        val filterOptions = if (uri.isNotInAppFilesDir(fragment.requireContext())) {
            BitmapFactory.Options().apply {
                // Bounds are read first with inJustDecodeBounds set, then it is cleared so the
                // same options feed the sample-size calculation against a screenWidth square.
                inJustDecodeBounds = true
                BitmapLoader.decodeWithOptions(fragment.requireContext(), uri, this)
                inJustDecodeBounds = false
                inSampleSize = SampleSizeCalculator.calculateInSampleSize(
                    this,
                    screenWidth,
                    screenWidth
                )
            }
        } else {
            null
        }

        val bitmap = BitmapLoader.decodeSampledBitmap(
            fragment.requireContext(),
            uri,
            filterOptions?.inSampleSize ?: 1
        )

        bitmap?.let {
            if (uri.isNotInAppFilesDir(fragment.requireContext())) {
                val width = fragment.resources.displayMetrics.widthPixels
                // The height keeps the output aspect ratio: a width of 1080 with a 4:3 output
                // gives 1080 / 1.333 = 810.
                val height =
                    (width / (PrimaryFragment.getOutputX(fragment).toFloat() / PrimaryFragment.getOutputY(
                        fragment
                    ))).toInt()
                bitmap.centerCrop(width, height)
            } else {
                it
            }
        }
    }
}
