/*
 * Input view that counts text in units: two for each character at or above code 128 other than the
 * ellipsis, one for any other. Every text change recounts the text and shows the result against h.
 * Once the count passes h, the text is cut at a character boundary and the count turns to the
 * error colour. Clearing editable makes the view intercept all touches.
 */
package com.heytap.widgetengine.home.view

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.MotionEvent
import app.resourceids.AttrResources
import com.garberex.appcompat.theme.b_2
import com.garberex.appcompat.edittext.COUIInputView

class WidgetInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    COUIInputView(context, attrs, defStyleAttr) {

    var textLength: Int = 0
        private set

    /**
     * 底部文字颜色
     */
    var countTextColor: Int = b_2.a(getContext(), AttrResources.countTextColor)

    /**
     * 底部文字错误颜色
     */
    var countTextErrorColor: Int = b_2.a(getContext(), AttrResources.countTextErrorColor)

    var editable: Boolean = true


    init {
        setOnEditTextChangeListener {
            updateCountText(it)
        }
    }

    private fun updateCountText(editable: Editable) {
        var selectEnd = 0
        val maxUnits: Int = h * 2
        val scanLimit: Int = maxUnits + 1
        val editableLength = editable.length
        var units = 0
        // Scanning one character past the doubled limit is enough, because each character adds at
        // least one unit.
        val length: Int = Math.min(editableLength, scanLimit)
        for (i in 0 until length) {
            val ch = editable[i]
            units = if (ch.code >= 128 && ch != '…') {
                units + 2
            } else {
                units + 1
            }
            // The cut lands after a character that hits the limit exactly, or before a wide
            // character that overshoots it by one. With h 2, ab中c is cut after 中 and abc中 before
            // 中.
            if (maxUnits == units) {
                selectEnd = i + 1
            } else if (ch.code >= 128 && ch != '…' && scanLimit == units) {
                selectEnd = i
            }
        }

        textLength = (units + 1) / 2
        if (textLength < h) {
            f.text = "$textLength/$h"
            f.setTextColor(countTextColor)
        } else {
            f.text = "$h/$h"
            f.setTextColor(countTextErrorColor)
            if (textLength > h) {
                textLength = h
                editable.delete(selectEnd, editable.length)
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!editable) {
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun setText(s: CharSequence) {
        j?.setText(s)
    }
}
