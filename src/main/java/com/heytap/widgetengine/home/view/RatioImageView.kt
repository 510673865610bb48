/*
 * Image view that measures normally and then reshapes itself to a width-to-height ratio, keeping
 * the shorter measured side and deriving the other from it.
 */
package com.heytap.widgetengine.home.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.roundToInt

class RatioImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(
    context, attrs, defStyleAttr
) {

    var ratio: Float = 0f
        set(value) {
            // Negative values are ignored and leave the previous ratio in place, while 0 turns the
            // reshaping off.
            if (value < 0) {
                return
            }
            field = value
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (ratio == 0f) {
            return
        }

        val width: Int
        val height: Int

        if(measuredWidth > measuredHeight) {
            // Example: a measured 400x300 view with ratio 2 becomes 600x300, and a 300x400 view
            // becomes 300x150.
            width = (measuredHeight * ratio).roundToInt()
            height = measuredHeight
        } else {
            width = measuredWidth
            height = (measuredWidth / ratio).roundToInt()
        }

        setMeasuredDimension(width, height)
    }
}
