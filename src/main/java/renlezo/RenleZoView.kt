/*
 * Shows live frame-rate figures as a small overlay. Attaching to a window starts a Choreographer
 * frame callback, and detaching stops it. On each vsync the callback counts one frame, and once a
 * window of at least 500 ms has passed it computes the window's average FPS, takes the latest
 * frame's delta as the frame time, updates the max and min, and requests a redraw. onDraw writes
 * four text lines on a translucent rounded box, and onMeasure sizes the view from the same
 * padding, text size and spacing so the text fits.
 */
package renlezo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A view that displays real-time FPS and frame time metrics
 * using Choreographer for accurate frame timing measurements.
 */
class RenleZoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    // Choreographer tracking
    private var lastFrameNanos = 0L
    /**
     * Frames counted since windowStartNanos; set back to 0 each time a window closes.
     */
    private var frameCount = 0
    /**
     * Timestamp of the frame that opened the current window; 0 until the first callback after
     * start.
     */
    private var windowStartNanos = 0L
    /**
     * Gates both doFrame and onDraw; only start and stop change it.
     */
    private var running = false

    // Metrics; maxFps and minFps hold the highest and lowest sampled FPS
    private var fps = 0f
    private var frameTimeMs = 0f
    private var maxFps = 0f
    /**
     * onDraw shows 0 for the minimum while this still holds Float.MAX_VALUE.
     */
    private var minFps = Float.MAX_VALUE // Start high to capture first lows

    // Sample window - update display every ~500ms
    private val sampleIntervalNanos = 500_000_000L

    // Configurable paints and sizes
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var padding = 16f

    private var textSize = 36f

    private var lineSpacing = 12f

    private var backgroundAlpha = 180

    // Background drawing
    private val backgroundRect = RectF()

    init {
        // Setup Text Paint
        textPaint.color = Color.WHITE
        // Only an initial value: onDraw and onMeasure set textPaint.textSize again on every pass.
        textPaint.textSize = textSize
        textPaint.style = Paint.Style.FILL

        // Setup Background Paint
        updateBackgroundColor()
        backgroundPaint.style = Paint.Style.FILL
    }

    /**
     * Frame callback for Choreographer.
     */
    private val frameCallback = object : android.view.Choreographer.FrameCallback {
        // The first callback after start only seeds windowStartNanos and lastFrameNanos. Every
        // later callback counts one frame.
        override fun doFrame(frameTimeNanos: Long) {
            // Returning without re-posting ends the callback loop once running is false.
            if (!running) return

            if (lastFrameNanos != 0L) {
                val frameDelta = frameTimeNanos - lastFrameNanos
                // Nanoseconds to milliseconds, e.g. a 16_666_667 ns delta gives 16.67 ms. This is
                // the latest single frame, not a window average.
                val currentFrameTimeMs = frameDelta / 1_000_000f

                frameCount++

                val windowDelta = frameTimeNanos - windowStartNanos
                // Example: at 60 Hz the window closes on about the 30th frame, when windowDelta
                // first reaches 500 ms.
                if (windowDelta >= sampleIntervalNanos) {
                    // Frames divided by elapsed seconds, e.g. 30 frames over 0.5 s gives 60 FPS.
                    val windowFps = frameCount.toFloat() / (windowDelta / 1_000_000_000f)

                    // Update metrics
                    fps = windowFps
                    frameTimeMs = currentFrameTimeMs

                    if (fps > maxFps) maxFps = fps
                    if (fps < minFps && fps > 0) minFps = fps

                    frameCount = 0
                    windowStartNanos = frameTimeNanos

                    // Figures are only pushed to the screen when a window closes, so the display
                    // changes about twice a second.
                    postInvalidate()
                }
            } else {
                windowStartNanos = frameTimeNanos
            }

            lastFrameNanos = frameTimeNanos
            // A Choreographer callback fires once per post, so it re-posts itself to keep sampling
            // every frame.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Ties tracking to window attachment, so a detached overlay posts no frame callbacks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // While stopped, not even the background is drawn.
        if (!running) return

        // Draw background with rounded corners
        backgroundRect.set(0f, 0f, width.toFloat(), height.toFloat())
        // The corner radius is a fixed 16 px and does not follow padding.
        canvas.drawRoundRect(backgroundRect, 16f, 16f, backgroundPaint)

        val fpsClean = if (fps > 0) fps.roundToInt() else 0
        val frameTimeFormatted = if (frameTimeMs > 0) String.format("%.2f", frameTimeMs) else "0.00"
        // Shows 0 until the first window has closed and set maxFps above 0.
        val maxClean = if (maxFps > 0 && maxFps != Float.MAX_VALUE) maxFps.roundToInt() else 0
        val minClean = if (minFps < Float.MAX_VALUE) minFps.roundToInt() else 0

        // drawText takes a baseline y, so the first line's baseline is padding + textSize, e.g. 16
        // + 36 = 52 with the defaults.
        var currentY = padding + textSize

        // 1. FPS (Large, Color Coded)
        textPaint.textSize = textSize * 1.5f
        // Thresholds apply to the rounded value: 55 and up is green, 45–54 yellow, 30–44 orange,
        // and below 30 red. For example, 58.6 rounds to 59 and shows green.
        textPaint.color = when {
            fpsClean >= 55 -> Color.GREEN
            fpsClean >= 45 -> Color.YELLOW
            fpsClean >= 30 -> Color.rgb(255, 165, 0)
            else -> Color.RED
        }
        canvas.drawText("FPS: $fpsClean", padding, currentY, textPaint)

        // 2. Frame Time
        currentY += (textSize * 1.5f) + lineSpacing
        // The base size and white color are restored after the enlarged FPS line, since all lines
        // share one paint.
        textPaint.textSize = textSize
        textPaint.color = Color.WHITE
        canvas.drawText("Frame Time: ${frameTimeFormatted}ms", padding, currentY, textPaint)

        // 3. Max
        currentY += textSize + lineSpacing
        textPaint.color = Color.rgb(100, 255, 100)
        canvas.drawText("Max: $maxClean", padding, currentY, textPaint)

        // 4. Min
        currentY += textSize + lineSpacing
        textPaint.color = Color.rgb(255, 100, 100)
        canvas.drawText("Min: $minClean", padding, currentY, textPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // --- WIDTH ---
        // Measure the widest potential string using the large paint for FPS
        textPaint.textSize = textSize * 1.5f
        // Placeholder strings with three-digit numbers set the measured width, so the width stays
        // the same as the values change.
        val fpsWidth = textPaint.measureText("FPS: 000")

        textPaint.textSize = textSize
        val frameTimeWidth = textPaint.measureText("Frame Time: 000.00ms")
        val maxWidth = textPaint.measureText("Max: 000")
        val minWidth = textPaint.measureText("Min: 000")

        val contentWidth = max(max(max(fpsWidth, frameTimeWidth), maxWidth), minWidth)
        // With the default 16 px padding, 32 px is added to the widest line.
        val desiredWidth = (contentWidth + (padding * 2)).toInt()

        // --- HEIGHT ---
        // Sum up the Y coordinates of our 4 lines of text
        val desiredHeight = (padding +
                (textSize * 1.5f) + lineSpacing + // FPS
                textSize + lineSpacing + // Frame Time
                textSize + lineSpacing + // Max
                textSize + padding // Min
                ).toInt()

        // Use standard resolution helper so we respect the parent layout's MeasureSpec bounds
        val finalWidth = resolveSize(desiredWidth, widthMeasureSpec)
        // resolveSize keeps the desired size unless the parent's MeasureSpec is EXACTLY or a
        // smaller AT_MOST.
        val finalHeight = resolveSize(desiredHeight, heightMeasureSpec)

        // Report the exact size of the overlay back to Android
        setMeasuredDimension(finalWidth, finalHeight)
    }

    /**
     * Start tracking FPS metrics.
     */
    fun start() {
        // Calling it again while running does nothing. Each real start clears the counters and
        // extremes, so max and min cover only the current run, while fps and frameTimeMs keep
        // their last values.
        if (running) return
        running = true

        // Reset tracking
        lastFrameNanos = 0L
        frameCount = 0
        windowStartNanos = 0L
        maxFps = 0f
        minFps = Float.MAX_VALUE

        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Stop tracking FPS metrics.
     */
    fun stop() {
        if (!running) return
        running = false
        // Removes any pending post so no further doFrame is scheduled.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    fun setBackgroundAlpha(alpha: Int) {
        // Out-of-range input is clamped, e.g. 300 becomes 255 and -5 becomes 0.
        backgroundAlpha = alpha.coerceIn(0, 255)
        updateBackgroundColor()
        postInvalidate()
    }

    fun setLineSpacingPx(lineSpacing: Float) {
        this.lineSpacing = lineSpacing
        // requestLayout is needed because onMeasure's height depends on lineSpacing.
        requestLayout()
        postInvalidate()
    }

    fun setPaddingPx(padding: Float) {
        this.padding = padding
        requestLayout()
        postInvalidate()
    }

    fun setTextSizePx(textSize: Float) {
        this.textSize = textSize
        // onMeasure reads textSize, so a size change also needs a new layout pass.
        textPaint.textSize = textSize
        requestLayout()
        postInvalidate()
    }

    private fun updateBackgroundColor() {
        // Black with only the alpha varying; the default of 180 gives a mostly opaque dark box.
        backgroundPaint.color = Color.argb(backgroundAlpha, 0, 0, 0)
    }
}
