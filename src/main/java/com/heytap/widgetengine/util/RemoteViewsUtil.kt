/*
 * Applies margins and sizes to a view inside RemoteViews, either as raw pixels or as dp values
 * made by passing pixel inputs through AppUtils.toDp with the RenderContext's context. When that
 * context is null, each dp method falls back to its pixel counterpart and logs a warning through
 * WeLog. sourceTag only appears in that warning text.
 */
package com.heytap.widgetengine.util

import android.util.TypedValue
import android.widget.RemoteViews
import app.datastore.RenderContext

object RemoteViewsUtil {
    @JvmStatic
    fun setViewLayoutMarginWithPx(
        sourceTag: String,
        remoteViews: RemoteViews,
        viewId: Int,
        startMarginPx: Float,
        topMarginPx: Float
    ) {
        // A start margin rather than a left margin, so it follows the layout direction.
        remoteViews.setViewLayoutMargin(
            viewId, RemoteViews.MARGIN_START, startMarginPx,
            TypedValue.COMPLEX_UNIT_PX
        )
        remoteViews.setViewLayoutMargin(
            viewId, RemoteViews.MARGIN_TOP, topMarginPx,
            TypedValue.COMPLEX_UNIT_PX
        )
    }

    @JvmStatic
    fun setViewLayoutMarginWithDp(
        sourceTag: String,
        renderContext: RenderContext,
        remoteViews: RemoteViews,
        viewId: Int,
        startMarginPx: Float,
        topMarginPx: Float
    ) {
        val context = renderContext.context
        if (context == null) {
            // The fallback applies the same numbers as pixels, so the margins are still set, just
            // unconverted.
            setViewLayoutMarginWithPx(sourceTag, remoteViews, viewId, startMarginPx, topMarginPx)
            WeLog.warn(
                "RemoteViewsUtil",
                "$sourceTag, context is null! px to dp fail! default to setViewLayoutMarginWithPx"
            )
            return
        }
        val startMargin = AppUtils.toDp(context, startMarginPx)

        val topMargin = AppUtils.toDp(context, topMarginPx)
        remoteViews.setViewLayoutMargin(
            viewId, RemoteViews.MARGIN_START, startMargin,
            TypedValue.COMPLEX_UNIT_DIP
        )
        remoteViews.setViewLayoutMargin(
            viewId, RemoteViews.MARGIN_TOP, topMargin,
            TypedValue.COMPLEX_UNIT_DIP
        )
    }

    @JvmStatic
    private fun setViewLayoutSizeWithPx(
        sourceTag: String,
        remoteViews: RemoteViews?,
        viewId: Int,
        width: Float,
        height: Float
    ) {
        // A null remoteViews makes both calls no-ops.
        remoteViews?.setViewLayoutWidth(viewId, width, TypedValue.COMPLEX_UNIT_PX)
        remoteViews?.setViewLayoutHeight(viewId, height, TypedValue.COMPLEX_UNIT_PX)
    }

    @JvmStatic
    fun setViewLayoutSizeWithDp(
        sourceTag: String,
        renderContext: RenderContext,
        remoteViews: RemoteViews,
        viewId: Int,
        width: Float,
        height: Float
    ) {
        val context = renderContext.context
        if (context == null) {
            setViewLayoutSizeWithPx(sourceTag, remoteViews, viewId, width, height)
            WeLog.warn(
                "RemoteViewsUtil",
                "$sourceTag, context is null! px to dp fail! default to setViewLayoutSizeWithPx"
            )
            return
        }
        // A negative width or height is not converted and becomes -1, and that dimension is then
        // left untouched. For example, width 120 with height -2 sets only the width.
        val newWidth = if (width >= 0) AppUtils.toDp(context, width) else -1f
        val newHeight = if (height >= 0) AppUtils.toDp(context, height) else -1f
        if (newWidth >= 0) remoteViews.setViewLayoutWidth(
            viewId,
            newWidth,
            TypedValue.COMPLEX_UNIT_DIP
        )
        if (newHeight >= 0) remoteViews.setViewLayoutHeight(
            viewId,
            newHeight,
            TypedValue.COMPLEX_UNIT_DIP
        )
    }
}
