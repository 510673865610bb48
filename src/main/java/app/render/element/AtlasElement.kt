/*
 * Wraps an AnimatedSprite sheet in a scene element that is set up, added to the scene manager and
 * started playing as soon as it is constructed. setListener passes animation callbacks to the
 * sprite.
 */
package app.render.element

import fenlanex.AnimatedSprite
import app.scene3.SceneManager
import app.util2.LogUtils

class AtlasElement(
    sceneManager: SceneManager,
    src: String,
    x: Float,
    y: Float,
    rotation: Float,
    interval: Int = 100,
    looping: Boolean = true
) : SceneElement<AnimatedSprite>(sceneManager) {
    init {
        path = src

        setContent(AnimatedSprite(src))
        getContent()?.setSheetPath(src)

        // Rotation, then position, then scale are applied before the element joins the scene
        // manager and playback starts.
        applyRotation(rotation)
        setPosition(x, y)
        applyScale()

        sceneManager.addElement(this)
        // interval is the delay between frames; the range is always frames 0 to 100 whatever is
        // passed.
        getContent()?.play(start = 0, end = 100, interval = interval, loop = looping)
        LogUtils.logInfo("load atlas=${src}")
    }


    fun setListener(listener: AnimatedSprite.AnimationListener) {
        getContent()?.setListener(listener)
    }
}
