/*
 * Holds a full-screen white rectangle at the overlay depth, sized to the design width and height
 * and set to alpha 0, which setDimmed tints and show and hide fade using GameConfig durations.
 */
package app.scene

import app.config.GameConfig
import app.math2.Vec4
import app.render.element.RectElement2
import app.scene3.SceneManager
import app.wallpaper.scene.EmptyAnimatorListener

/**
 * 壁纸m层disable和显示层
 */
class SceneOverlay(sceneManager: SceneManager) {
    private var overlay: RectElement2? = RectElement2(
        sceneManager,
        255,
        255,
        255,
        0f,
        0f,
        GameConfig.overlayZ(),
        sceneManager.designWidth,
        sceneManager.designHeight
    )

    init {
        overlay?.setAlpha(0f)
    }

    fun setDimmed(dim: Boolean) {
        val alpha = if (dim) {
            134
        } else {
            0
        }
        // Example: dim gives 134/255 ≈ 0.525 for each of red, green and blue with alpha 1; undim
        // gives black.
        val alpha1 = alpha / 255f
        val color = Vec4(alpha1, alpha1, alpha1, 1f)
        overlay?.let {
            it.setColor(color)
        }
    }

    val contentText: String
        // Empty string when there is no overlay, no content or no sprite id.
        get() = overlay?.text ?: ""

    /**
     * 显示disable和显示层.
     * - callback： 动画结束后的回调
     */
    fun show(callback: EmptyAnimatorListener? = null) {
        overlay?.tweenAlpha(1f, 0f, GameConfig.showDuration(), null, callback)
    }

    /**
     * 隐藏disable层
     * - callback： 动画结束后的回调
     */
    fun hide(callback: EmptyAnimatorListener?) {
        overlay?.tweenAlpha(0f, 1f, GameConfig.hideDuration(), null, callback)
    }
}
