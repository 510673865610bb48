package com.heytap.widgetengine.home.editor.colorpicker

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import app.colorpicker.WidgetColorEntity

/**
 * A row of colour circles for a text input's colour: the widget's preset colour first, then pure
 * hues around the HSL wheel. A tap reports the circle's position and colour; the chosen circle
 * gets a ring.
 */
class ColorPickGroupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnColorSelectedListener {
        fun onColorSelected(x: Int, y: Int, colorEntity: WidgetColorEntity)
    }

    private var listener: OnColorSelectedListener? = null
    private val entities = mutableListOf<WidgetColorEntity>()

    init {
        orientation = HORIZONTAL
    }

    fun setCallBackListener(listener: OnColorSelectedListener?) {
        this.listener = listener
    }

    /** The preset colour's entity; building it lays out the circles. */
    fun createEntity(defaultColor: Int): WidgetColorEntity {
        entities.clear()
        removeAllViews()
        val preset = WidgetColorEntity(color = defaultColor)
        entities.add(preset)
        for (hue in 0 until 360 step 45) {
            entities.add(WidgetColorEntity(color = Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.8f, 0.9f))))
        }
        val size = (32 * resources.displayMetrics.density).toInt()
        entities.forEachIndexed { index, entity ->
            addView(ColorPickCircleView(context).apply {
                innerColor = entity.color
                setOnClickListener {
                    setColor(entity, entity.color, true)
                    listener?.onColorSelected(index, 0, entity)
                }
            }, LayoutParams(size, size).apply { marginEnd = size / 4 })
        }
        return preset
    }

    /** Marks the circle of color as chosen; a colour not in the row is shown in the preset's place. */
    fun setColor(entity: WidgetColorEntity, color: Int, chosen: Boolean) {
        var index = entities.indexOfFirst { it.color == color }
        if (index < 0) {
            entity.color = color
            index = entities.indexOf(entity).coerceAtLeast(0)
        }
        entities.forEachIndexed { i, e ->
            e.isChosen = chosen && i == index
            (getChildAt(i) as? ColorPickCircleView)?.apply {
                innerColor = e.color
                outerColor = if (e.isChosen) Color.DKGRAY else Color.TRANSPARENT
            }
        }
    }
}
