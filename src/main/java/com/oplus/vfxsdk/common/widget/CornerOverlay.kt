/*
 * Creates a RenleZoView, sizes it to wrap its content, and adds it to a ViewGroup so that it sits
 * in one of four corners or the centre, with a 16dp margin wherever the params support one.
 * attachToActivity finds the Activity's content frame and passes it to addCornerView.
 * addCornerView builds the view with the container's context, asks createLayoutParams for params
 * and adds the view. createLayoutParams chooses params by the container's runtime class and turns
 * the position into gravity or RelativeLayout rules, using positionToFrameGravity for the
 * FrameLayout case. The object holds no state, and each call adds one more view.
 */
package com.oplus.vfxsdk.common.widget

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import renlezo.RenleZoView

/**
 * 工具类：将 RenleZoView 附加到指定容器的角落。
 *
 * 自动检测父容器类型并创建对应类型的 LayoutParams（其他容器通过反射创建），
 * 无需调用方处理页面布局细节。
 *
 * 使用示例：
 * ```
 * // 最简用法：附加到 Activity 右上角
 * CornerOverlay.attachToActivity(activity)
 *
 * // 指定位置
 * CornerOverlay.attachToActivity(activity, CornerOverlay.CornerPosition.BOTTOM_LEFT)
 *
 * // 附加到已有容器
 * CornerOverlay.addCornerView(rootView, CornerOverlay.CornerPosition.TOP_RIGHT)
 * ```
 */
object CornerOverlay {

    /**
     * CENTER is handled beside the four corners in every when below; the when expressions in the
     * LinearLayout branch and in positionToFrameGravity stop compiling until a new constant is
     * mapped there too.
     */
    enum class CornerPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER
    }

    // region 便捷入口

    /**
     * 便捷方法：获取 Activity 根 View 并附加到指定角落。
     *
     * 通过 Window.decorView 查找 android.R.id.content。
     *
     * @param activity    目标 Activity
     * @param position    角落位置，默认右上角
     * @return 创建并添加到 Activity 的 RenleZoView
     */
    @JvmStatic
    fun attachToActivity(
        activity: Activity,
        position: CornerPosition = CornerPosition.TOP_RIGHT
    ): RenleZoView {
        // The cast throws ClassCastException if the decor view is not a ViewGroup, and the !!
        // below throws NullPointerException when no view has android.R.id.content.
        val decorView = activity.window.decorView as ViewGroup
        val contentView = decorView.findViewById<ViewGroup>(android.R.id.content)!!
        return addCornerView(contentView, position)
    }

    /**
     * 便捷方法：在任意 ViewGroup 中创建 RenleZoView 并附加到指定角落。
     *
     * 内部会自动根据父容器的类型创建对应的 LayoutParams 并设置位置和 margin。
     *
     * @param viewGroup   父容器，支持 FrameLayout / RelativeLayout / LinearLayout / 其他 ViewGroup
     * @param position    角落位置
     * @return 创建并添加到 viewGroup 的 RenleZoView
     */
    @JvmStatic
    fun addCornerView(
        viewGroup: ViewGroup,
        position: CornerPosition
    ): RenleZoView {
        // A new view is created on every call, so calling twice on the same container adds two
        // overlays; keep the returned reference to remove one later.
        val overlay = RenleZoView(viewGroup.context)
        val params = createLayoutParams(viewGroup, position)
        // addView without an index appends the overlay as the container's last child.
        viewGroup.addView(overlay, params)
        return overlay
    }

    // endregion

    // region 内部实现

    /**
     * 根据父容器类型创建对应的 LayoutParams 并设置角落位置和边距。
     */
    private fun createLayoutParams(
        container: ViewGroup,
        position: CornerPosition
    ): ViewGroup.LayoutParams {
        // Converts 16dp to pixels and truncates: density 2.625 gives 42.0, so 42 px; density 1.5
        // gives 24 px.
        val margin = (16 * container.context.resources.displayMetrics.density).toInt()

        // Branches are tested in order on the runtime class, so subclasses such as ScrollView,
        // which extends FrameLayout, take the FrameLayout branch.
        return when (container) {
            is android.widget.FrameLayout -> {
                val params = android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = positionToFrameGravity(position)
                params.setMargins(margin, margin, margin, margin)
                params
            }

            is android.widget.RelativeLayout -> {
                val params = android.widget.RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // START and END follow the layout direction, so in a right-to-left layout TOP_LEFT
                // lands at the top right; the same holds for the Gravity.START and Gravity.END
                // values used elsewhere.
                when (position) {
                    CornerPosition.TOP_LEFT -> {
                        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP)
                        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_START)
                    }
                    CornerPosition.TOP_RIGHT -> {
                        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP)
                        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_END)
                    }
                    CornerPosition.BOTTOM_LEFT -> {
                        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM)
                        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_START)
                    }
                    CornerPosition.BOTTOM_RIGHT -> {
                        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM)
                        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_END)
                    }
                    CornerPosition.CENTER -> {
                        // The four margins are equal, so they shrink the space around the view
                        // without shifting its centre.
                        params.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT)
                    }
                }
                params.setMargins(margin, margin, margin, margin)
                params
            }

            is android.widget.LinearLayout -> {
                val params = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // LinearLayout honours layout_gravity only across its orientation: a vertical
                // layout uses only the horizontal part, and a horizontal one only the vertical
                // part. Along the main axis the overlay just follows the existing children, so TOP
                // and BOTTOM do not move it there.
                params.gravity = when (position) {
                    CornerPosition.TOP_LEFT -> Gravity.TOP or Gravity.START
                    CornerPosition.TOP_RIGHT -> Gravity.TOP or Gravity.END
                    CornerPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
                    CornerPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
                    CornerPosition.CENTER -> Gravity.CENTER
                }
                params.setMargins(margin, margin, margin, margin)
                // In a vertical LinearLayout a centered overlay spans the full width.
                if (container.orientation == android.widget.LinearLayout.VERTICAL &&
                    position == CornerPosition.CENTER
                ) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                }
                params
            }

            else -> {
                // 兜底：通过反射按容器自身 LayoutParams 的类型创建（没有则用 MarginLayoutParams）
                try {
                    // These are the container's own params, set by its parent; they are null when
                    // none were set, and MarginLayoutParams is used instead.
                    val existingParams = container.layoutParams
                    val paramsClass = existingParams?.javaClass
                        ?: ViewGroup.MarginLayoutParams::class.java
                    // getConstructor finds only a public (int, int) constructor; a missing one, a
                    // failed instantiation or a failed cast all throw into the catch below.
                    val params = paramsClass
                        .getConstructor(Int::class.java, Int::class.java)
                        .newInstance(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ) as ViewGroup.LayoutParams
                    // A params class that is not a MarginLayoutParams gets no margin at all.
                    if (params is ViewGroup.MarginLayoutParams) {
                        params.setMargins(margin, margin, margin, margin)
                    }
                    params
                } catch (e: Exception) {
                    // 终极兜底：直接用 MarginLayoutParams
                    ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(margin, margin, margin, margin) }
                }
            }
        }
    }

    /**
     * 将 CornerPosition 转换为 FrameLayout.LayoutParams 的 gravity 值。
     */
    private fun positionToFrameGravity(position: CornerPosition): Int {
        // This is the same mapping as the LinearLayout branch but kept separately, so change both
        // together.
        return when (position) {
            CornerPosition.TOP_LEFT -> Gravity.TOP or Gravity.START
            CornerPosition.TOP_RIGHT -> Gravity.TOP or Gravity.END
            CornerPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
            CornerPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
            CornerPosition.CENTER -> Gravity.CENTER
        }
    }

    // endregion
}
