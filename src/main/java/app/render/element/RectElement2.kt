/*
 * Creates a solid-color rectangle sprite from 0–255 RGB values, sized to the scene's design size
 * unless a size is given. It is then placed and registered the same way as an image element, and
 * setColor recolors it afterwards.
 */
package app.render.element

import fenlanex.ElementBuilder2
import fenlanex.GradientElement
import app.math2.Vec4
import app.scene3.SceneManager
import app.util2.LogUtils

class RectElement2(
    sceneManager: SceneManager, r: Int, g: Int, b: Int,
    x: Float, y: Float, rotation: Float, width: Int = 0, height: Int = 0
) :
    SceneElement<GradientElement>(sceneManager) {
    val loadListener: GradientElement.Listener? = null

    init {
        val startTime = System.currentTimeMillis()
        isLoaded = false
        // Path holds the color as text, e.g. r=255, g=0, b=0 gives 255,0,0, and the load log
        // prints it.
        path = "$r,$g,$b"
        val rectWidth: Int
        rectWidth = if (width == 0) sceneManager.designWidth else width
        val rectHeight: Int
        rectHeight = if (height == 0) sceneManager.designHeight else height
        // Each channel maps to 0..1, e.g. 128 / 255f ≈ 0.502, with alpha fixed at 1. The same
        // color goes to all four color slots, so the fill is flat.
        val color = Vec4(r / 255f, g / 255f, b / 255f, 1f)
        setContent(
            ElementBuilder2.ImageElementBuilder()
                .withLabel("rect" + createTime)
                .withEndColor(color)
                .withStartColor(color)
                .withStrokeColor(color)
                .withFillColor(color)
                .setPosition(rectWidth.toFloat(), rectHeight.toFloat())
                .build()
        )
        applyRotation(rotation)
        setPosition(x, y)
        applyScale()
        sceneManager.addElement(this)
        LogUtils.logInfo("load rect=$path")
        getContent()?.setListener(object : GradientElement.Listener {
            override fun onReady() {
                LogUtils.logInfo(
                    "load image time : " + path + "=" +
                            (System.currentTimeMillis() - startTime)
                )
                isLoaded = true
                loadListener?.onReady()
            }
        })
    }

    /**
     * Writes one color to all four slots, the same way the constructor colors the rectangle.
     */
    fun setColor(color: Vec4) {
        getContent()?.setColors(color, color, color, color)
    }
}
