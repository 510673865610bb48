/*
 * Builds an image sprite from a file or asset path, then positions, rotates and sizes it and
 * registers it with the scene manager. When the sprite reports ready it sets isLoaded and forwards
 * the event to an optional listener. setImagePath later swaps the picture on the same sprite.
 */
package app.render.element

import fenlanex.ElementBuilder2
import fenlanex.GradientElement
import app.scene.Utils
import app.scene3.SceneManager
import app.util2.FileUtils
import app.util2.LogUtils

class ImageElement(
    sceneManager: SceneManager, src: String, x: Float, y: Float, rotation: Float,
    width: Int = 0,
    height: Int = 0,
) :
    SceneElement<GradientElement>(sceneManager) {
    private val typeName = "XImageElement"
    var loadListener: GradientElement.Listener? = null
        private set

    init {
        val startTime = System.currentTimeMillis()
        // Stays false until the sprite's onReady fires. When the source is missing it stays false,
        // and no sprite is created or added to the scene.
        isLoaded = false
        path = src
        if (!FileUtils.isFileOrAssetExist(sceneManager.context, src)) {
            LogUtils.logInfoTagged(logTag, "image not found:$src")
        } else {
            val builder = ElementBuilder2.ImageElementBuilder()
                .withLabel("image" + createTime)
            // External files are given to the builder as a source path; anything else is passed as
            // label text.
            if (Utils.isExternalFile(src)) {
                builder.withSourcePath(src)
            } else {
                builder.withLabelText(src)
            }
            setContent(builder.build())
            applyRotation(rotation)
            setPosition(x, y)
            // Zero means the sprite keeps its own size, so only a nonzero width or height
            // overrides it.
            if (width != 0) {
                getContent()?.widthOverride = width.toFloat()
            }
            if (height != 0) {
                getContent()?.heightOverride = height.toFloat()
            }
            applyScale()
            sceneManager.addElement(this)
            LogUtils.logInfoTagged(logTag, "load image=$src")
            getContent()?.setListener(object : GradientElement.Listener {
                override fun onReady() {
                    LogUtils.logInfoTagged(
                        logTag, "load image time : " + src + "=" +
                                (System.currentTimeMillis() - startTime)
                    )
                    isLoaded = true
                    loadListener?.onReady()
                }
            })
        }
    }

    fun setOnLoadListener(listener: GradientElement.Listener) {
        loadListener = listener
    }


    /**
     * An unchanged or missing path is ignored and the current image stays. If construction found
     * no file, content is null, so only path is updated here.
     */
    fun setImagePath(src: String) {
        LogUtils.logInfoTagged(logTag, "image set path:$src")
        if (src == path) {
            LogUtils.logInfoTagged(logTag, "image path same")
            return
        }
        if (!FileUtils.isFileOrAssetExist(sceneManager!!.context, src)) {
            LogUtils.logTagged(logTag, "setPath : image not found:$src")
            return
        }
        path = src
        if (Utils.isExternalFile(src)) {
            getContent()?.setAssetImage(src)
        } else {
            getContent()?.setResourceImage(src)
        }
    }
}
