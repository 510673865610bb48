/*
 * Crops a picture interactively. One Matrix maps the bitmap into view coordinates, and a RectF
 * frame marks the area to keep. initClipFrame and setBitmapResource store the inputs without
 * redrawing, so refreshClip must follow; onSizeChanged also runs it. refreshClip centres the frame
 * and fits the picture. Drag and pinch gestures post translations and scales onto the matrix,
 * keepFrameCovered corrects the matrix after each change, and clipBitmap applies the same matrix
 * to the output.
 */
package com.heytap.widgetengine.home.editor.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max

/**
 * Shows a picture under a clip frame of the output's aspect ratio; the picture is dragged and
 * pinched under the frame, always covering it, and [clipBitmap] cuts out what the frame shows at
 * the output size.
 */
class PictureClipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var bitmap: Bitmap? = null
    private var outputX = 0
    private var outputY = 0
    private var fixedFrame = true
    private val frame = RectF()
    /**
     * Maps bitmap pixels to view pixels. onDraw, keepFrameCovered and clipBitmap all read it, and
     * gestures only add to it.
     */
    private val matrix = Matrix()
    private val shade = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private val border = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f }
    private var lastX = 0f
    private var lastY = 0f
    /**
     * A pinch scales around the fingers' focus point, then keepFrameCovered undoes any shrinking
     * below the frame.
     */
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            keepFrameCovered()
            invalidate()
            return true
        }
    })

    /** The frame takes the aspect ratio outputX:outputY (square when either is 0). */
    fun initClipFrame(fixed: Boolean, outputX: Int, outputY: Int) {
        fixedFrame = fixed
        this.outputX = outputX
        this.outputY = outputY
    }

    fun setBitmapResource(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    /** Lays the frame out in the middle of the view and fits the picture to cover it. */
    fun refreshClip() {
        val w = if (width > 0) width else measuredWidth
        val h = if (height > 0) height else measuredHeight
        if (w <= 0 || h <= 0) {
            // Before layout there is no size yet. The posted retry runs only once a width has
            // arrived; otherwise it is dropped and onSizeChanged calls refreshClip later.
            post { if (width > 0) refreshClip() }
            return
        }
        val ratio = if (outputX > 0 && outputY > 0) outputX.toFloat() / outputY else 1f
        // Example: a 1000x1600 view with output 600x400 (ratio 1.5) gives a margin of 80 and a
        // frame 840 wide by 560 high. 560 fits within 1600-160, so the frame stays 840x560,
        // centred.
        val margin = w * 0.08f
        var frameW = w - 2 * margin
        var frameH = frameW / ratio
        // A wide output frame fits, but a tall one in a short view can overflow vertically; then
        // the height is capped and the width follows the ratio.
        if (frameH > h - 2 * margin) {
            frameH = h - 2 * margin
            frameW = frameH * ratio
        }
        frame.set((w - frameW) / 2, (h - frameH) / 2, (w + frameW) / 2, (h + frameH) / 2)
        matrix.reset()
        bitmap?.let {
            // The larger ratio makes the picture cover the frame in both directions. Example: a
            // 2000x1000 bitmap under an 840x560 frame gives max(0.42, 0.56) = 0.56, so it shows at
            // 1120x560 and overhangs at the sides.
            val scale = max(frame.width() / it.width, frame.height() / it.height)
            matrix.postScale(scale, scale)
            matrix.postTranslate(frame.centerX() - it.width * scale / 2, frame.centerY() - it.height * scale / 2)
        }
        invalidate()
    }

    /** The part of the picture under the frame, at outputX x outputY (the frame's size when unset). */
    fun clipBitmap(): Bitmap {
        val outW = if (outputX > 0) outputX else max(1, frame.width().toInt())
        val outH = if (outputY > 0) outputY else max(1, frame.height().toInt())
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        // Without a picture the result is a blank, transparent bitmap of the output size.
        val source = bitmap ?: return out
        // This works on a copy, so the on-screen matrix is untouched. Shifting by the frame's
        // top-left and scaling by output size over frame size sends the frame's corners to (0,0)
        // and (outW,outH).
        val toOutput = Matrix(matrix).apply {
            postTranslate(-frame.left, -frame.top)
            if (frame.width() > 0 && frame.height() > 0) postScale(outW / frame.width(), outH / frame.height())
        }
        Canvas(out).drawBitmap(source, toOutput, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refreshClip()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, matrix, null) }
        // The view rectangle runs clockwise and the frame counter-clockwise, so the frame becomes
        // a hole and only the area around it is shaded.
        val outside = Path().apply {
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CCW)
        }
        canvas.drawPath(outside, shade)
        canvas.drawRect(frame, border)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_POINTER_UP -> {
                // When a finger lifts, dragging continues from a remaining finger so the next move
                // doesn't jump; if index 0 leaves, index 1 remains.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep)
                lastY = event.getY(keep)
            }
            // Drags are ignored while a pinch is in progress, so only the scale gesture moves the
            // picture then.
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress) {
                matrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                keepFrameCovered()
                invalidate()
            }
        }
        return true
    }

    /** Scales the picture up and moves it back until it covers the whole frame. */
    private fun keepFrameCovered() {
        val source = bitmap ?: return
        val shown = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()).also { matrix.mapRect(it) }
        // Example: a shown size of 700x900 under an 840x560 frame gives grow = max(1.2, 0.62) =
        // 1.2, applied around the frame's centre.
        if (shown.width() < frame.width() || shown.height() < frame.height()) {
            val grow = max(frame.width() / shown.width(), frame.height() / shown.height())
            matrix.postScale(grow, grow, frame.centerX(), frame.centerY())
            // The bounds are mapped again from the bitmap, so the shift below uses the grown size.
            matrix.mapRect(shown.apply { set(0f, 0f, source.width.toFloat(), source.height.toFloat()) })
        }
        // Once the picture is at least as large as the frame, at most one side per axis can fall
        // inside it, so one correction per axis is enough.
        val dx = when {
            shown.left > frame.left -> frame.left - shown.left
            shown.right < frame.right -> frame.right - shown.right
            else -> 0f
        }
        val dy = when {
            shown.top > frame.top -> frame.top - shown.top
            shown.bottom < frame.bottom -> frame.bottom - shown.bottom
            else -> 0f
        }
        matrix.postTranslate(dx, dy)
    }
}
