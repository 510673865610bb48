/*
 * Draws a filled circle with a ring around it, using the smaller half of the view's width and
 * height as the radius. Setting innerColor, outerColor or outerWidth triggers a redraw. onDraw
 * reapplies these values to the two paints every time, so setPaints only sets starting values. A
 * non-null shader replaces innerColor as the fill.
 */
package com.heytap.widgetengine.home.editor.colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import app.datastore.WidgetEngineAttrs

/**
 * 颜色选择圈
 */
@SuppressLint("CustomViewStyleable")
class ColorPickCircleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var shader: Shader? = null

    private val mInnerPaint = Paint()

    private val mOuterPaint = Paint()

    var innerColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    var outerColor: Int = Color.TRANSPARENT
        set(value) {
            field = value
            invalidate()
        }

    var outerWidth: Float = 3f
        set(value) {
            field = value; invalidate()
        }

    private var attrFlag: Boolean = false

    private var attrColor: Int? = null

    companion object {}

    /**
     * The TypedArray has to be recycled after the two attributes are read. circleViewColor
     * defaults to white.
     */
    init {
        val a = context.obtainStyledAttributes(attrs, WidgetEngineAttrs.circleView)
        attrFlag = a.getBoolean(WidgetEngineAttrs.circleViewFlag, false)
        attrColor = a.getColor(WidgetEngineAttrs.circleViewColor, Color.WHITE)
        a.recycle()
        setPaints()
    }

    private fun setPaints() {
        mInnerPaint.apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        mOuterPaint.apply {
            isAntiAlias = true
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = outerWidth
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The halves use integer division. For example, a 101 by 80 view gives a centre of (50,
        // 40) and a radius of 40.
        val centerX = width / 2
        val centerY = height / 2
        val outerRadius = minOf(centerX, centerY).toFloat()

        shader?.run { mInnerPaint.shader = this } ?: run { mInnerPaint.color = innerColor }

        canvas.drawCircle(
            centerX.toFloat(), centerY.toFloat(), outerRadius, mInnerPaint
        )

        mOuterPaint.run {
            style = Paint.Style.STROKE
            color = outerColor
            strokeWidth = outerWidth
        }
        // A stroke is centred on its path, so shrinking the radius by half the stroke width keeps
        // the ring inside the fill's edge. For example, radius 40 with width 3 puts the path at
        // 38.5, so the ring covers 37 to 40.
        canvas.drawCircle(centerX.toFloat(),
            centerY.toFloat(),
            outerRadius - outerWidth / 2,
            mOuterPaint)
    }
}
