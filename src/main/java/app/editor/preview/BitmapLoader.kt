package app.editor.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import app.display2.SampleSizeCalculator
import java.io.IOException

/** Reads a picked image, scaled down by a power of two until both sides fit a bound. */
object BitmapLoader {
    /**
     * Decodes [uri] so that neither side exceeds [maxSize] by more than the next power of two
     * allows; [outPadding] receives the image's nine-patch padding, if any, and [mutable] asks for
     * a bitmap that can be drawn on. Returns null when the content can't be read or decoded.
     */
    fun decode(uri: Uri, context: Context?, maxSize: Int, outPadding: Rect, mutable: Boolean): Bitmap? {
        val resolver = context?.contentResolver ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the decode answers null and only fills the bounds.
        try {
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, outPadding, bounds) }
        } catch (e: IOException) {
            return null
        } catch (e: SecurityException) {
            return null
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = SampleSizeCalculator.calculateInSampleSize(bounds, maxSize, maxSize)
            inMutable = mutable
        }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, outPadding, options) }
    }

    /** Decodes [uri] with the given [options] (with inJustDecodeBounds it only fills the bounds). */
    fun decodeWithOptions(context: Context, uri: Uri, options: BitmapFactory.Options): Bitmap? =
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }

    /** Decodes [uri] at 1/[sampleSize] of its size; null when it can't be read. */
    fun decodeSampledBitmap(context: Context, uri: Uri, sampleSize: Int): Bitmap? = try {
        decodeWithOptions(context, uri, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }
}
