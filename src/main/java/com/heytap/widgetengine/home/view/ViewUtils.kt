package com.heytap.widgetengine.home.view

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import app.datastore.ResString
import resource.ResultCode
import com.garberex.appcompat.dialog.b_2
import com.garberex.appcompat.snackbar.COUISnackBar
import feedback.TouchFeedbackHelper

/**
 * Only the neutral button runs action; the negative button just closes the dialog.
 */
fun Context.showActionDialog(title: Int, message: Int, action: () -> Unit) {
        b_2(
            this, ResultCode.dialogTheme
        ).setTitle(title)
            .setNeutralButton(ResString.actionButtonText) { _, _ -> action() }
            .setMessage(message)
            .setNegativeButton(ResString.negativeButtonText) { _, _ -> }.show()
    }


/**
 * Same as showActionDialog except for the neutral button text.
 */
fun Context.showSecondaryActionDialog(title: Int, message: Int, action: () -> Unit) {
    b_2(
        this, ResultCode.dialogTheme
    ).setTitle(title)
        .setNeutralButton(ResString.secondaryActionButtonText) { _, _ -> action() }
        .setMessage(message)
        .setNegativeButton(ResString.negativeButtonText) { _, _ -> }.show()
}


/**
 * Converts [dpValue] to pixels based on the system's density
 * @return The converted x value which pixel unit.
 */
fun dpToPx(dpValue: Float): Float {
    // Uses the system display metrics, so app-level density overrides are not applied. Example: at
    // density 3.0, 16dp gives 48px.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dpValue,
        Resources.getSystem().displayMetrics
    )
}

/**
 * Converts [value] given in [TypedValue.COMPLEX_UNIT_PX] to pixels
 * @return The converted x value which pixel unit.
 */
fun toPx(value: Float): Float {
    // A PX unit passes through applyDimension unchanged, so this returns value as it is.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value,
        Resources.getSystem().displayMetrics)
}


fun attachTouchFeedback(
    feedbackView: View,
    consumeTouchEvent: Boolean = false,
    scaleFactor: Float = 0.90f,
    duration: Long = 300,
) {
    val touchFeedbackHelper = TouchFeedbackHelper(feedbackView)
    touchFeedbackHelper.setScale(scaleFactor)
    touchFeedbackHelper.setPressDuration(duration)
    touchFeedbackHelper.setReleaseDuration(duration)
    // Press, release and delay all use the same duration.
    touchFeedbackHelper.setDelay(duration)
    // Returning true from this listener keeps the view's own click and long-click handling from
    // running.
    feedbackView.setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchFeedbackHelper.onTouchDown(event)
            }
            // CANCEL is handled like UP, so the helper sees every gesture end.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchFeedbackHelper.onTouchUp()
            }
            MotionEvent.ACTION_MOVE -> {
                touchFeedbackHelper.onTouchMove(event)
            }
        }
        // whether the touch event is consumed
        consumeTouchEvent
    }
}

/**
 * 延迟 200ms 显示 SnackBar
 *
 * @param message 显示的消息
 * @param actionText 操作按钮文本
 * @param listener 操作按钮点击监听器
 */
fun View.showSnackBar(message: String, actionText: String, listener: View.OnClickListener?) {
    // The snack bar appears 200ms later, after the caller has returned.
    postDelayed({
        showSnackBarNow(this, message, actionText, listener)
    }, 200)
}

private fun showSnackBarNow(view: View, message: String, actionText: String, listener: View.OnClickListener?) {
    val snackBar = COUISnackBar.w(
        view,
        message,
        3000
    )
    snackBar.y(actionText, listener)
    snackBar.z()
}

/**
 * Converts this value in sp to pixels based on the system's font scale and density.
 */
fun Float.spToPx(): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, Resources.getSystem().displayMetrics)
