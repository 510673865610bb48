package com.heytap.widgetengine.home.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Holds the editor's panel as its first child and moves it up and down with the finger: the offset
 * is the child's translationY. Listeners hear each move, the release and the settled state.
 */
class NestedTouchScrollingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface ScrollListener {
        fun onScroll(currentScrollY: Float, scrollY: Float)
        fun onScrollEnd(currentScrollY: Float, type: Int)
        fun onFling(currentScrollY: Float)
        fun onStateChanged(type: Int)
    }

    private val listeners = mutableListOf<ScrollListener>()
    private var sheetDirection = 0
    private var dampingUp = 1f
    private var parentDispatchTouchEvent = true
    private var lastY = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null

    /** 2: the sheet is dragged vertically; any other value leaves touches to the children. */
    fun setSheetDirection(direction: Int) {
        sheetDirection = direction
    }

    fun addScrollListener(listener: ScrollListener) {
        listeners.add(listener)
    }

    /** Upward moves are multiplied by this factor. */
    fun setDampingUp(damping: Float) {
        dampingUp = damping
    }

    /** false: the layout keeps its panel where it is and lets the children take every touch. */
    fun setParentDispatchTouchEvent(value: Boolean) {
        parentDispatchTouchEvent = value
    }

    private fun offset(): Float = getChildAt(0)?.translationY ?: 0f

    private fun moveTo(y: Float, dy: Float) {
        getChildAt(0)?.translationY = y
        listeners.forEach { it.onScroll(y, dy) }
    }

    /** Moves the panel to offset (negative: up), over duration ms; 0 jumps. */
    fun scrollToOffset(offset: Int, listener: Animator.AnimatorListener?, duration: Int) {
        animator?.cancel()
        if (duration <= 0) {
            moveTo(-offset.toFloat(), 0f)
            listeners.forEach { it.onStateChanged(0) }
            return
        }
        animator = ValueAnimator.ofFloat(offset(), -offset.toFloat()).apply {
            this.duration = duration.toLong()
            addUpdateListener { moveTo(it.animatedValue as Float, 0f) }
            listener?.let { addListener(it) }
            addListener(object : AnimatorListenerAdapter() {
                private var canceled = false
                override fun onAnimationCancel(animation: Animator) {
                    canceled = true
                }
                override fun onAnimationEnd(animation: Animator) {
                    if (!canceled) this@NestedTouchScrollingLayout.listeners.forEach { it.onStateChanged(0) }
                }
            })
            start()
        }
    }

    /** Settles the panel at the given offset (translationY). */
    fun animateTo(offset: Int) {
        scrollToOffset(-offset, null, 200)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (sheetDirection != 2 || !parentDispatchTouchEvent) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> dragging = Math.abs(ev.y - lastY) > 8f
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (sheetDirection != 2 || !parentDispatchTouchEvent) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> {
                var dy = event.y - lastY
                lastY = event.y
                if (dy < 0) dy *= dampingUp
                moveTo(offset() + dy, dy)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                listeners.forEach { it.onScrollEnd(offset(), event.actionMasked) }
            }
        }
        return true
    }
}
