/*
 * Keeps touch input away from its children unless AppUtils.isThemeStoreReviewPassed() returns
 * true.
 */
package com.heytap.widgetengine.home.editor

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.heytap.widgetengine.util.AppUtils

class DeadFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Returning true intercepts the event. Only down and move events, and only once the check
     * passes, go to FrameLayout's default decision. A null event is also intercepted.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (AppUtils.isThemeStoreReviewPassed()) {
            if (MotionEvent.ACTION_MOVE == ev?.action ||
                MotionEvent.ACTION_DOWN == ev?.action
            ) {
                return super.onInterceptTouchEvent(ev)
            }
        }
        return true
    }
}
