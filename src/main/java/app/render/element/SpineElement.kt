/*
 * Wraps a Spine skeleton asset as a scene element. The constructor builds looping content from the
 * src.atlas and src.json pair, places and rotates it, and registers it with the scene manager.
 * Loading finishes asynchronously in the content callback, which starts the default animation and
 * marks the element loaded. A skeleton listener set before that point is parked and attached once
 * loading completes.
 */
package app.render.element

import fenlanex.ElementBuilder2
import fenlanex.SpineElement.Listener
import app.mesh.Animation
import app.mesh.Skeleton
import app.scene3.SceneManager
import app.util2.LogUtils

class SpineElement(
    sceneManager: SceneManager,
    src: String,
    posX: Float,
    posY: Float,
    angle: Float,
    defaultAniName: String,
    callback: Listener?
) : SceneElement<fenlanex.SpineElement>(sceneManager) {

    init {
        LogUtils.logInfo("load spine=$src")
        isLoaded = false
        path = src
        val data = ElementBuilder2.ShapeElementBuilder()
            .withName("spine" + sceneManager.timestamp)
            .withAtlasPath("$src.atlas")
            .withSkeletonPath("$src.json")
            .withLoop(true)
            .build()
        content = data
        setPosition(posX, posY)
        applyRotation(angle)
        sceneManager.addElement(this)
        // On completion, isLoaded must be set before the pending listener is replayed, because
        // setSpineListener only forwards to content once isLoaded is true; otherwise the listener
        // would just be parked again.
        content?.setCallback(object : Listener {
            override fun onComplete() {
                content?.playAnimation(defaultAniName)
                isLoaded = true
                //spine 动画监听
                pendingSpineListener?.let { this@SpineElement.setSpineListener(it) }
                applyScale()
                callback?.onComplete()
            }
        })
    }

    var pendingSpineListener: SpineAnimationListener? = null
        private set


    /**
     * No-op base for skeleton callbacks, so callers can subclass it and override only the events
     * they need.
     */
    open class SpineAnimationListener : Skeleton.SkeletonListener {
        override fun onError(message: String?) {
        }

        override fun onStart(data: Skeleton.Data?) {
        }

        override fun onEnd(data: Skeleton.Data?) {
        }

        override fun onComplete(data: Skeleton.Data?) {
        }

        override fun onEvent(data: Skeleton.Data?, animation: Animation?) {
        }
    }

    /**
     * 播放动画
     * @param aniName 动画名称
     * @param loop 是否循环
     */
    fun playAnimation(aniName: String, loop: Boolean = true) {
        content?.playAnimation(aniName, loop)
    }

    /**
     * 添加 Spine 动画监听
     */
    fun setSpineListener(listener: SpineAnimationListener) {
        // Before loading, only the latest listener is kept, because a later call replaces the
        // earlier pending one.
        if (isLoaded) {
            content?.setSkeletonListener(listener)
        } else {
            pendingSpineListener = listener
        }
    }

    override fun pause() {
        super.pause()
        content?.cancelPending()
    }

    override fun resume() {
        super.resume()
        content?.resumeTime()
    }
}
