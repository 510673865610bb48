/*
 * Extension helpers that tint non-empty TextViews with the theme's primary text color and turn
 * image inputs into ImgInputData entries.
 */
package app.widget.editor

import android.widget.TextView
import app.datastore.ImageInput
import app.datastore.MultiImageInput
import app.resourceids.AttrResources

/**
 * 设置主要文本颜色
 */
fun TextView.applyPrimaryTextColor() {
    if (text.isNullOrEmpty()) {
        return
    }
    val typedArray = context.obtainStyledAttributes(
        intArrayOf(AttrResources.couiColorPrimaryText)
    )
    val primaryColor = typedArray.getColor(0, 0)
    typedArray.recycle()
    if (primaryColor == 0) {
        return
    }
    this.setTextColor(primaryColor)
}

/**
 * The maximum count is fixed at 1. When values is empty, it falls back to a list holding just
 * value, or to an empty list when value is empty too.
 */
fun ImageInput.toListItemFromWidget() =
    ImgInputData(id, 1, values.ifEmpty { listOfNotNull(value.ifEmpty { null }) }.toMutableList(), outputX, outputY)

fun MultiImageInput.toListItemFromCard() =
    ImgInputData(id, max, value.toMutableList(), outputX, outputY)
