/*
 * Shows widget card previews in a RecyclerView. With two or more cards, it reports Int.MAX_VALUE
 * items and maps each position back to a card by modulo, so the list scrolls endlessly. The
 * adapter reads dimensions once and creates one ImageLoader, which every view holder it builds
 * shares. Each bind sets text visibility and sizes the image view by cell size. It then loads the
 * preview entry from the widget zip, scales and rounds it, and shows it only if the view's tag
 * still names that preview.
 */
package app.widget.editor

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberex.appcompat.cardview.COUICardView
import com.heytap.widgetengine.home.view.attachTouchFeedback
import com.heytap.widgetengine.home.view.dpToPx
import app.datastore.DimenRes
import app.datastore.DrawableIds
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.datastore.WidgetCard
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.launch
import statistics.TrackItem
import statistics.StatisticsUtils
import java.util.zip.ZipFile
import kotlin.math.roundToInt

/**
 * dataList is read through indexMapper, so positions far past its size are valid when it holds
 * more than one card.
 */
class PreviewAdapter(
    private val context: Context,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val widgetZipPath: String,
    private val dataList: List<WidgetCard>,
    private val resId: String,
    private val resUuid: String,
    private val resVersion: Int,
    private val showLabel: Boolean,
    private val showSubtitle: Boolean,
) : RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder>() {

    /**
     * Carries the tracking ids so load failures are reported against the resource and the card's
     * cell size.
     */
    class PreviewViewHolder(
        itemView: View,
        private val imageLoader: ImageLoader<String>,
        private val resId: String,
        private val resUuid: String,
        private val resVersion: Int,
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each lookup uses !!, so a layout missing any of these ids fails as soon as the holder is
         * built.
         */
        private val titleView: TextView = itemView.findViewById(IdRes.title)!!
        private val subtitleView: TextView = itemView.findViewById(IdRes.subtitle)!!
        private val spaceTop: Space = itemView.findViewById(IdRes.spaceTop)!!
        val imageView: ImageView = itemView.findViewById(IdRes.image)!!
        private val spaceBottom: Space = itemView.findViewById(IdRes.spaceBottom)!!
        private val cardView: COUICardView = itemView.findViewById(IdRes.cardView)!!
        val context: Context = itemView.context

        /**
         * The image width is chosen by cell size: w2_h2 takes spacingMedium, w4_h1 spacingSmall,
         * w4_h2 cornerRadius and any other value cornerRadiusSmall. spacingLarge is the corner
         * radius of the clip.
         */
        suspend fun bindItem(
            widgetZipPath: String,
            data: WidgetCard,
            spacingMedium: Float,
            spacingSmall: Float,
            cornerRadius: Float,
            cornerRadiusSmall: Float,
            spacingLarge: Float,
            isCompact: Boolean,
            showNameText: Boolean,
            showDescText: Boolean,
        ) {
            // Title and subtitle show only when labels are enabled and the screen is not compact;
            // otherwise both, and the top spacer, leave the layout.
            if (showNameText && !isCompact) {
                titleView.visibility = View.VISIBLE
                titleView.text = data.title
                // An empty title hides the subtitle with INVISIBLE, which keeps its space, rather
                // than GONE.
                if (data.title.isEmpty()) {
                    subtitleView.visibility = View.INVISIBLE
                } else {
                    subtitleView.visibility = View.VISIBLE
                    subtitleView.text = data.description
                }
                spaceTop.visibility = View.VISIBLE
            } else {
                titleView.visibility = View.GONE
                subtitleView.visibility = View.GONE
                spaceTop.visibility = View.GONE
            }
            attachTouchFeedback(cardView)
            if (showDescText) {
                spaceBottom.visibility = View.VISIBLE
            } else {
                spaceBottom.visibility = View.GONE
            }
            imageView.apply {
                // Records which preview this holder last requested; a recycled holder may be
                // rebound before an earlier load finishes.
                tag = data.preview
                // Only the width is set here; the transformer gives the bitmap a height matching
                // its own aspect ratio.
                layoutParams.width = when (data.cellSize) {
                    "w2_h2" -> spacingMedium
                    "w4_h1" -> spacingSmall
                    "w4_h2" -> cornerRadius
                    else -> cornerRadiusSmall
                }.roundToInt()
            }
            // onStart shows a placeholder drawable picked by cell size, and loader decodes the
            // entry named by the key. The transformer scales the bitmap and rounds its corners.
            // Example: for a w4_h2 card, cornerRadius of 600 px and a 1200x400 bitmap give aspect
            // ratio 3, so the output is 600x200. SRC_IN then paints the bitmap only where the
            // rounded rectangle was drawn.
            imageLoader.enqueue(
                key = data.preview,
                onStart = {
                    imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            when (data.cellSize) {
                                "w2_h2" -> DrawableIds.previewW2H2
                                "w4_h1" -> DrawableIds.previewW4H1
                                "w4_h2" -> DrawableIds.previewW4H2
                                else -> DrawableIds.previewDefault
                            }
                        )
                    )
                },
                loader = { raw ->
                    val file = try {
                        // The archive is opened anew for each load, and use closes it once the
                        // entry is read.
                        ZipFile(widgetZipPath)
                    } catch (t: Throwable) {
                        // Failure to open the archive is reported and becomes a null bitmap
                        // instead of a thrown error.
                        StatisticsUtils.sendCrashEvent(TrackItem(resId, resUuid, resVersion, data.cellSize), "PreviewAdapter.onBindViewHolder", t)
                        null
                    }
                    file?.use { zip ->
                        try {
                            // Any throw while locating or reading the entry is caught below;
                            // BitmapFactory returns null for data it cannot decode.
                            zip.getInputStream(zip.getEntry(raw)).use { BitmapFactory.decodeStream(it, null, null) }
                        } catch (t: Throwable) {
                            StatisticsUtils.sendCrashEvent(TrackItem(resId, resUuid, resVersion, data.cellSize), "PreviewAdapter.decodeStream", t)
                            null
                        }
                    }
                },
                transformer = { bitmap ->
                    val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                    val dstWidth = when (data.cellSize) {
                        "w2_h2" -> spacingMedium.roundToInt()
                        "w4_h1" -> spacingSmall.roundToInt()
                        "w4_h2" -> cornerRadius.roundToInt()
                        else -> cornerRadiusSmall.roundToInt()
                    }
                    val dstHeight = when (data.cellSize) {
                        "w2_h2" -> (spacingMedium / aspectRatio).roundToInt()
                        "w4_h1" -> (spacingSmall / aspectRatio).roundToInt()
                        "w4_h2" -> (cornerRadius / aspectRatio).roundToInt()
                        else -> (cornerRadiusSmall / aspectRatio).roundToInt()
                    }
                    // 执行裁剪 bitmap
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    val output = createBitmap(dstWidth, dstHeight)
                    val canvas = Canvas(output)
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                    val dstRect = Rect(0, 0, canvas.width, canvas.height)
                    val dstRectF = RectF(dstRect)
                    canvas.drawARGB(0, 0, 0, 0)
                    canvas.drawRoundRect(dstRectF, spacingLarge, spacingLarge, paint)
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                    canvas.drawBitmap(bitmap, null, dstRect, paint)
                    output
                },
                callback = { raw, bitmap ->
                    if (bitmap != null && imageView.tag == raw) {
                        // A null bitmap leaves the placeholder showing. A tag mismatch means the
                        // holder now shows another preview, so the stale result is dropped.
                        imageView.setImageBitmap(bitmap)
                    }
                }
            )
        }
    }

    /**
     * Cached count used by the modulo and offset arithmetic below.
     */
    private val dataSize = dataList.size
    val spacingLarge = context.resources.getDimension(DimenRes.SPACING_LARGE)
    val spacingMedium = context.resources.getDimension(DimenRes.SPACING_MEDIUM)
    val spacingSmall = context.resources.getDimension(DimenRes.SPACING_SMALL)
    val cornerRadius = context.resources.getDimension(DimenRes.CORNER_RADIUS)
    val cornerRadiusSmall = context.resources.getDimension(DimenRes.CORNER_RADIUS_SMALL)
    /**
     * Screens shorter than the pixel height dpToPx gives for 620 count as compact and lose the
     * title block.
     */
    val isCompact = context.resources.displayMetrics.heightPixels < dpToPx(620f)
    /**
     * Built on first use and passed to every holder in onCreateViewHolder, so all cards share one
     * loader.
     */
    private val imageLoader by lazy {
        ImageLoader<String>(83886080)
    }

    // Start position in the middle of the endless list, aligned to a full loop
    val loopOffset = if (dataList.size > 1) {
        // Rounds the middle of the Int range down to a multiple of dataSize, so the start position
        // maps to card 0. Example: with 3 cards, Int.MAX_VALUE / 6 is 357913941; times 3 gives
        // 1073741823, which is 0 modulo 3.
        dataSize * (Int.MAX_VALUE / (dataSize * 2))
    } else {
        // A single card, or none, starts at position 0 with no looping.
        0
    }
    val indexMapper: (Int) -> Int = { position ->
        if (dataList.size > 1) {
            // Folds any position onto a card index. offsetMapper builds on this: with 3 cards,
            // position 10 maps to 1, so realIndex 2 gives 10 + 1 = 11.
            position % dataSize
        } else {
            position
        }
    }

    // Position in the same loop as [position] that shows the item at [realIndex]
    val offsetMapper: (Int, Int) -> Int = { realIndex, position ->
        position + (realIndex - indexMapper(position))
    }

    override fun getItemCount(): Int {
        return if (dataList.size > 1) {
            // Two or more cards make the list effectively endless.
            Int.MAX_VALUE
        } else {
            // With one card or an empty list the real size is used, so nothing loops.
            dataList.size
        }
    }

    /**
     * The bind runs in a coroutine in the lifecycle scope, so pending binds are cancelled when
     * that lifecycle ends.
     */
    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
        lifecycleScope.launch {
            holder.bindItem(
                widgetZipPath,
                dataList[indexMapper(position)],
                spacingMedium,
                spacingSmall,
                cornerRadius,
                cornerRadiusSmall,
                spacingLarge,
                isCompact,
                showLabel,
                showSubtitle
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.ITEM_PREVIEW, parent, false)
        // Each holder receives the adapter's single loader and the same tracking ids.
        return PreviewViewHolder(view, imageLoader, resId, resUuid, resVersion)
    }

    companion object
}
