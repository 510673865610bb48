/*
 * Builds a text element from a string, font size, colour and maximum width, and registers it with
 * the scene manager. The content reports its measured position through a listener, which stores
 * that position truncated to integers and then forwards the original floats to the caller. Later
 * calls either change the text or apply one of four preset animators, chosen by an integer type.
 */
package app.render.element

import fenlanex.ElementBuilder2
import fenlanex.TextElement.MeasureListener
import fenlanex.TextElement.TextAnimator
import app.scene3.SceneManager

/**
 *  文本元素
 */
class TextElement(
    sceneManager: SceneManager,
    text: String,
    maxWidth: Int,
    x: Float,
    y: Float,
    angle: Float,
    color: Int,
    fontSize: Int,
    callback: MeasureListener? = null
) : SceneElement<fenlanex.TextElement>(sceneManager) {

    private var color = 0
    private var textX = 0
    private var textY = 0
    private var fontSize = 0
    init {
        path = text
        this.fontSize = fontSize
        // A maxWidth of zero or less falls back to the screen width, so both 0 and -1 wrap at
        // screenWidth.
        val width = if (maxWidth <= 0) {
            //未指定宽度，则使用屏幕宽度
            sceneManager.screenWidth
        } else {
            maxWidth
        }
        val data = ElementBuilder2.TextElementBuilder()
            .withElementId("TextElement$createTime")
            .withSize(sceneManager.screenWidth, sceneManager.screenHeight)
            .withMaxWidth(width)
            .withText(text)
            .withTypeface(sceneManager.typeface)
            .withFontSize(fontSize)
            .withMeasureListener(object : MeasureListener {
                // The coordinates are truncated by toInt, so 12.9 is stored as 12 while the caller
                // still receives 12.9.
                override fun onMeasured(x: Float, y: Float) {
                    setTextX(x.toInt())
                    setTextY(y.toInt())
                    callback?.onMeasured(x, y)
                }
            })
            .build()
        content = data
        applyRotation(angle)
        this.color = color
        content?.setTextColor(this.color)
        // The y passed in is shifted up by lineHeightScale times fontSize; for example, a scale of
        // 0.25 with fontSize 40 moves it up by 10.
        setPosition(x, y - lineHeightScale * fontSize)
        applyScale()
        sceneManager.addElement(this)
    }

    fun setText(text: String, animate: Boolean) {
        content?.setText(text, animate)
    }

    fun setTextY(y: Int) {
        textY = y
    }

    fun setTextX(x: Int) {
        textX = x
    }

    companion object {
        /**
         * Animation type codes run consecutively from ANIM_START: reset is 1, fade in is 2, scale
         * in is 3 and slide in is 4. ANIM_END shares the value 2.
         */
        private const val ANIM_START = 1
        private const val ANIM_END = 2
        private var lineHeightScale = 0f
        private const val ANIM_RESET = ANIM_START
        private const val ANIM_FADE_IN = ANIM_START + 1
        private const val ANIM_SCALE_IN = ANIM_START + 2
        private const val ANIM_SLIDE_IN = ANIM_START + 3

    }

    /**
     * 播放动画函数，根据动画类型设置相应的动画效果
     * @param type 动画类型，包括重置、淡入、缩放进入、滑动进入等
     */
    fun playAnimation(type: Int) {
        // 初始化动画效果对象
        val anim: TextAnimator? = when (type) {
            // Reset tweens the size from fontSize to fontSize, so it holds the current size rather
            // than changing it.
            ANIM_RESET -> {
                TextAnimator()
                    .withDuration(50)      // 动画持续时间
                    .withSizeTween(
                        TextAnimator.IntTween(
                            fontSize.toFloat(),    // 动画开始时的大小
                            fontSize.toFloat(),      // 动画结束时的大小
                            1
                        )
                    )
                    .withMode(0)
            }

            ANIM_FADE_IN -> {
                TextAnimator()
                    .withAlphaTween(
                        TextAnimator.FloatTween(
                            0f,       // 动画开始时的透明度
                            255f,     // 动画结束时的透明度
                            200       // 动画持续时间
                        )
                    )
                    .withMode(1)
            }

            // Scale in grows the size from 0 up to the element's stored fontSize.
            ANIM_SCALE_IN -> {
                TextAnimator()
                    .withSizeTween(
                        TextAnimator.IntTween(
                            0f,        // 动画开始时的大小
                            fontSize.toFloat(),    // 字体大小
                            200        // 动画持续时间
                        )
                    )
                    .withMode(1)
            }

            ANIM_SLIDE_IN -> {
                TextAnimator()
                    .withSizeTween(
                        TextAnimator.IntTween(
                            1000f,
                            fontSize.toFloat(),
                            100
                        )
                    )
                    .withDuration(50)
                    .withMode(0)
            }

            else -> null
        }
        // Any type outside 1 to 4 yields null, and the method then returns without replacing the
        // current animator.
        anim ?: return
        // 设置动画效果
        content?.setAnimator(anim)
    }
}
