/*
 * Holds one image slot inside a parent row and switches it between an empty placeholder, a plain
 * image, and an image with a delete overlay. Images load asynchronously through `imageLoader`
 * inside `lifecycleScope`. Each one comes either from a file under one of two local directories or
 * from an entry inside the zip at `filePath`, and is downsampled to the slot size. The view's tag
 * records the requested path so that late results for a recycled holder are dropped. Overlay
 * visibility goes through `applyOverlayVisibility`, which never shows the overlay while the image
 * itself is hidden.
 */
package app.widget.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.animation.Animation
import android.view.animation.PathInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import app.datastore.DimenRes
import app.datastore.IdRes
import app.display2.SampleSizeCalculator
import com.heytap.widgetengine.util.ResFileUtil
import kotlinx.coroutines.launch
import java.util.zip.ZipFile

class GoodsImageChildViewHolder(
    private val context: Context,
    itemView: View,
    private val lifecycleScope: LifecycleCoroutineScope,
    val filePath: String,
    val widgetZipEntryName: String,
    private val imageLoader: ImageLoader<String>,
    private val widthPx: Int,
    val parentPosition: Int,
    private val action: WidgetImageAdapter.ImageAction
) : RecyclerView.ViewHolder(itemView) {
    val imageView = itemView.findViewById<ImageView>(IdRes.goods_image)!!
    private val overlayImage: ImageView = itemView.findViewById(IdRes.goods_delete)!!

    private val group: Group = itemView.findViewById(IdRes.goods_empty_group)!!
    /**
     * Target decode size is the slot width minus padding on both sides, e.g. width 200 and padding
     * 16 give 168, used as a square bound for sampling.
     */
    private val imageSize = widthPx - context.resources.getDimensionPixelSize(DimenRes.goods_image_padding) * 2
    /**
     * True for both INVISIBLE and GONE.
     */
    val isImageHidden get() = imageView.visibility != View.VISIBLE

    /**
     * `item.first` is the value reported on click and `item.second` the image path. A null item
     * shows the empty state, mode 0 shows the image without overlay, and any other mode goes
     * through `showData`.
     */
    fun bind(item: Pair<String, String>?, index: Int, mode: Int) {

        if (item == null) {
            showEmpty()
        } else if (mode == 0) {
            showImage(item.second)
        } else {
            showData(item)
        }

        //bind OnClick
        overlayImage.setOnClickListener {
            // The item is captured at bind time; for an empty slot the overlay click does nothing.
            if (item != null) {
                // Assumes this holder is always bound by a EditableWidgetAdapter; removing the
                // item yields the new option list for the parent row.
                val adapter = bindingAdapter as EditableWidgetAdapter
                val updated = adapter.excludeItem(item)
                action.onOptionsUpdated(parentPosition, updated)
            }
        }
        itemView.setOnClickListener {
            // An empty slot reports an empty string as its value.
            action.onValueChanged(parentPosition, index, item?.first ?: "")
        }
    }

    /**
     * State 1 means show; every other state hides. Any running scale is cleared first so the new
     * request starts from its own start scale.
     */
    fun updateOverlay(state: Int, animate: Boolean) {
        if (animate) {
            overlayImage.clearAnimation()
            if (state == 1)
                animateOverlay(show = true)
            else
                animateOverlay(show = false)
        } else {
            overlayImage.clearAnimation()
            if (state == 1)
                applyOverlayVisibility(View.VISIBLE)
            else
                applyOverlayVisibility(View.INVISIBLE)
        }
    }

    private fun animateOverlay(show: Boolean) {
        // With the image hidden nothing happens, so the overlay keeps its current visibility even
        // for a hide request.
        if (imageView.visibility != View.VISIBLE) return
        val fromScale = if (show) 0f else 1f
        val toScale = if (show) 1f else 0f
        // Scales around the overlay's centre, from 0 to 1 when showing and 1 to 0 when hiding.
        val scale = ScaleAnimation(
            fromScale,
            toScale,
            fromScale,
            toScale,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            duration = 400
            interpolator = PathInterpolator(0.3f, 0f, 0.1f, 1f)

            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    // Made visible at start so a shrink is seen even if the overlay was invisible;
                    // the helper still refuses if the image is hidden.
                    applyOverlayVisibility(View.VISIBLE)
                }

                override fun onAnimationEnd(animation: Animation?) {
                    applyOverlayVisibility(if (show) View.VISIBLE else View.INVISIBLE)
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
        }

        overlayImage.startAnimation(scale)
    }

    /**
     * Paths under the app's external files directory or the widget temp image location are read as
     * files; any other path is treated as a name inside the zip.
     */
    private fun isInCacheDir(path: String): Boolean {
        val internalCacheDir = context.getExternalFilesDir("")?.path ?: ""
        if (path.startsWith(internalCacheDir)) {
            return true
        }

        val widgetCacheDir = ResFileUtil.getTempImageFile(context).toString()
        if (path.startsWith(widgetCacheDir)) {
            return true
        }

        return false
    }

    private suspend fun loadBitmap(view: ImageView, path: String) {
        // A later bind overwrites this tag, so the callback of an earlier load no longer matches
        // and is ignored.
        view.tag = path
        // Decode from a local file or from the widget zip; the bitmap is only set if the view's tag still matches.
        imageLoader.enqueue(
            path,
            onStart = EmptyAction,
            loader = {
                val bitmapOpts = BitmapFactory.Options().apply {
                    inMutable = true
                }

                if (isInCacheDir(it)) {
                    // The bounds pass fills only the dimensions without allocating pixels; the
                    // sample size is then chosen against the square `imageSize`.
                    bitmapOpts.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(it, bitmapOpts)
                    bitmapOpts.inSampleSize = SampleSizeCalculator.calculateInSampleSize(bitmapOpts, imageSize, imageSize)
                    bitmapOpts.inJustDecodeBounds = false
                    BitmapFactory.decodeFile(it, bitmapOpts)
                } else {
                    // Any failure opening or reading the zip, or a missing entry, yields a null
                    // bitmap, which the setter skips.
                    runCatching {
                        ZipFile(filePath).use { zip ->
                            zip.getEntry(widgetZipEntryName + it)?.let { zipEntry ->
                                zip.getInputStream(zipEntry).use { inputStream ->
                                    bitmapOpts.inJustDecodeBounds = true
                                    BitmapFactory.decodeStream(inputStream, null, bitmapOpts)
                                }
                                bitmapOpts.inSampleSize = SampleSizeCalculator.calculateInSampleSize(
                                    bitmapOpts,
                                    imageSize,
                                    imageSize
                                )
                                bitmapOpts.inJustDecodeBounds = false
                                // The bounds pass consumes the stream, so the entry is read again.
                                zip.getInputStream(zipEntry).use { inputStream ->
                                    BitmapFactory.decodeStream(inputStream, null, bitmapOpts)
                                }
                            }
                        }
                    }.getOrNull()
                }
            },
            transformer = IdentityBitmapMapper,
            callback = TagCheckedImageSetter(view),
        )
    }

    /**
     * Showing is allowed only while the image is visible; hiding is applied regardless.
     */
    private fun applyOverlayVisibility(visibility: Int) {
        if (visibility == View.VISIBLE) {
            if (overlayImage.visibility != View.VISIBLE && imageView.visibility == View.VISIBLE) {
                overlayImage.visibility = visibility
            }
        } else if (overlayImage.visibility != visibility) {
            overlayImage.visibility = visibility
        }
    }

    /**
     * Pass-through transformer: the decoded bitmap is used as is.
     */
    private object IdentityBitmapMapper : (Bitmap) -> Bitmap {
        override fun invoke(bitmap: Bitmap): Bitmap {
            return bitmap
        }
    }

    /**
     * Sets the bitmap only when it is non-null and the view's tag still equals the path that was
     * requested.
     */
    private class TagCheckedImageSetter(
        private val view: ImageView
    ) : (String, Bitmap?) -> Unit {
        override fun invoke(data: String, tmpBmp: Bitmap?) {
            if (tmpBmp != null && view.tag == data) {
                view.setImageBitmap(tmpBmp)
            }
        }
    }

    /**
     * No-op start action for the loader.
     */
    private object EmptyAction : () -> Unit {
        override fun invoke() {}
    }

    private fun showEmpty() {
        group.visibility = View.VISIBLE
        overlayImage.visibility = View.INVISIBLE
        // Clearing the drawable keeps a recycled holder from showing its previous image.
        imageView.setImageDrawable(null)
        imageView.visibility = View.INVISIBLE
    }

    private fun showData(item: Pair<String, String>) {
        val value = item.second
        // An empty path falls back to the empty state instead of starting a load.
        if (value.isNullOrEmpty()) {
            showEmpty()
        } else {
            showImage(value)
            // Set directly after `showImage` hid it; the image is already visible here, so the
            // helper's condition holds anyway.
            overlayImage.visibility = View.VISIBLE
        }
    }

    private fun showImage(img: String) {
        // Starts with the overlay hidden, so mode 0 never shows it.
        group.visibility = View.INVISIBLE
        overlayImage.visibility = View.INVISIBLE
        imageView.visibility = View.VISIBLE

        lifecycleScope.launch {
            loadBitmap(imageView, img)
        }
    }

}
