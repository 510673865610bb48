/*
 * Links a nested scrolling panel to a preview view above it. While the panel is dragged,
 * updatePreviewScale scales and shifts the preview according to the scroll distance. On release,
 * onScrollRelease compares the panel's position with the startY recorded when scrolling began and
 * animates to either 0 or the collapsed offset. scrolling and startY carry state from the first
 * call to the second, which resets them.
 */
package app.display2

import android.content.res.Resources
import android.view.View
import app.datastore.DimenRes
import com.heytap.widgetengine.home.view.NestedTouchScrollingLayout
import com.heytap.widgetengine.home.view.dpToPx
import com.heytap.widgetengine.util.WeLog

class ScrollPanelAnimator(
    resources: Resources,
) {
    /**
     * Dimensions are resolved on first use and then cached.
     */
    private val heightLazy = lazy { resources.getDimension(DimenRes.panel_height) }
    private val marginLazy = lazy { resources.getDimension(DimenRes.panel_margin) }
    private val previewMarginTop = dpToPx(32f)

    private var startY = 0f
    private var scrolling = false

    private val panelHeight: Float get() = heightLazy.value
    private val panelMargin: Float get() = marginLazy.value

    fun updatePreviewScale(
        distance: Float,
        velocity: Float,
        nestedScrollContainer: NestedTouchScrollingLayout,
        previewContainer: View,
    ) {
        val panelView = nestedScrollContainer.getChildAt(0) ?: return
        if (panelView.measuredHeight <= 0) return

        // startY is captured only once per gesture, at the first positive-distance update with
        // non-zero velocity.
        if (!scrolling && distance > 0f && velocity != 0f) {
            WeLog.debug(TAG, "start scroll change")
            scrolling = true
            startY = panelView.y
        }

        // This is the collapsed offset. For example, with margin 100 and height 800 it is -700.
        val initTarget = panelMargin - panelHeight
        // With margin 100 and height 800: distance -600 gives targetY 100, and distance -800 gives
        // 100 - (-700 + 800) = 0.
        val targetY = if (distance > initTarget) {
            panelMargin
        } else {
            val current = panelMargin
            current - (initTarget - distance)
        }

        val scale = (targetY - previewMarginTop * 2) / panelHeight
        val screenScaledHeight = panelHeight * (scale - 1)
        // Example: height 800, scale 0.5 and a 32 px top margin give 32 + 800 × -0.5 / 2 = -168.
        val translationDistance = previewMarginTop + screenScaledHeight / 2

        if (scale != previewContainer.scaleX) {
            previewContainer.scaleX = scale
            previewContainer.scaleY = scale
            previewContainer.translationY = translationDistance
        }
    }

    fun onScrollRelease(deltaY: Float, nestedScrollContainer: NestedTouchScrollingLayout) {
        val panelView = nestedScrollContainer.getChildAt(0) ?: run {
            WeLog.debug(TAG, "animalScrollRelease, child-y no changed")
            return
        }

        // An unmoved panel needs no settling. This return leaves scrolling and startY unchanged.
        if (panelView.y == startY) {
            WeLog.debug(TAG, "animalScrollRelease, child-y no changed")
            return
        }

        val visibleHeight = nestedScrollContainer.measuredHeight - deltaY
        WeLog.debug(TAG, "onNestChildScrollRelease, visibleHeight=$visibleHeight")

        val initTarget = panelMargin - panelHeight

        // Moving down always collapses to initTarget. Moving up expands to 0 only when deltaY is
        // below initTarget, and otherwise also collapses.
        if (panelView.y > startY) {
            WeLog.debug(TAG, "面板下滑")
            settleTo(nestedScrollContainer, initTarget.toInt())
        } else {
            WeLog.debug(TAG, "面板上滑, deltaY=$deltaY, initTarget=$initTarget")
            if (deltaY < initTarget) {
                settleTo(nestedScrollContainer, 0)
            } else {
                settleTo(nestedScrollContainer, initTarget.toInt())
            }
        }

        scrolling = false
        startY = 0f
    }

    /**
     * A null layout makes this a no-op. Otherwise the layout is made visible before animating, so
     * the animation can be seen.
     */
    fun settleTo(layout: NestedTouchScrollingLayout?, offset: Int) {
        layout?.visibility = View.VISIBLE
        layout?.animateTo(offset)
    }

    companion object {
        private const val TAG = "ScrollPanelAnim"
    }
}
