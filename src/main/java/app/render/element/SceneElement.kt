/*
 * Wraps one sprite and keeps its scene state in normalized units: position, scale, alpha, rotation
 * and visibility. Values are multiplied by the scene manager's scale before they reach the sprite,
 * and the stored values are where the tweens start. Alpha, position and scale each own one
 * animator, which is created on first use, registered once with the scene manager and reused for
 * later tweens. pause, resume and delete act on whichever animators exist, and delete also removes
 * the element from the scene.
 */
package app.render.element

import android.view.animation.Interpolator
import fenlanex.Sprite
import app.animation.AnimationListener
import app.animation.BaseAnimator
import app.animation.FloatAnimator
import app.animation.Vector3Animator
import app.animation.Vector3ValueAnimator
import app.scene3.SceneManager
import app.util2.LogUtils
import app.wallpaper.scene.EmptyAnimatorListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class SceneElement<T : Sprite>(sceneManager: SceneManager) {

    /**
     * Null until a subclass supplies a sprite. Every method that touches it checks for null first,
     * so calls made before then only update the stored fields.
     */
    @JvmField
    protected var content: T? = null
    private var rotation = 0f
    private var alphaTween: FloatAnimator? = null
    private var scaleTween: Vector3Animator? = null
    private var posTween: Vector3ValueAnimator? = null
    private var visible = true
    var isDeleted = false
        private set
    var path = ""
    private var scaleX = 1f
    private var scaleY = 1f
    private var alpha = 1f
    var logTag = "XElement"
        private set
    var sceneManager: SceneManager? = null
        private set
    var createTime: Long
        private set
    var x = 0f
    /**
     * True by default; subclasses set it false while their sprite loads.
     */
    var isLoaded = true

    var y = 0f

    /**
     * The value goes to the sprite's translate Z, which setPosition keeps, so calling this before
     * setPosition does not lose it.
     */
    open fun applyRotation(rotation: Float) {
        this.rotation = rotation
        content?.setTranslateZ(rotation)
    }

    open fun setAlpha(alpha: Float) {
        this.alpha = alpha
        content?.setAlpha(alpha)
    }

    fun getAlpha(): Float {
        return alpha
    }

    fun setContent(content: T?) {
        this.content = content
    }

    fun getContent(): T? {
        return content
    }

    /**
     * Stores normalized coordinates and sends screen ones to the sprite, e.g. with scale 2, (0.5,
     * 0.25) becomes (1.0, 0.5). Z is kept from the sprite.
     */
    open fun setPosition(xNormalize: Float, yNormalize: Float) {
        x = xNormalize
        y = yNormalize
        val content = content
        if (content != null) {
            content.setTranslation(
                scaleToScreen(xNormalize),
                scaleToScreen(yNormalize),
                content.getTranslateZ()
            )
        }
    }

    fun scaleToScreen(value: Float): Float {
        return sceneManager!!.scale * value
    }


    open fun setScale(
        scaleX: Float,
        scaleY: Float
    ) {
        // Skips the sprite update when nothing changed.
        if (this.scaleX == scaleX && this.scaleY == scaleY) {
            return
        }
        this.scaleX = scaleX
        this.scaleY = scaleY
        applyScale()
    }

    /**
     * Subclasses also call this after building the sprite. For example, scaleX 1 with manager
     * scale 2 gives a sprite scale of 2, with Z unchanged.
     */
    fun applyScale() {
        val content = content
        if (content != null) {
            content.setScale(scaleToScreen(scaleX), scaleToScreen(scaleY), content.getScaleZ())
        }
    }

    fun tweenAlpha(
        start: Float,
        end: Float,
        duration: Int,
        interpolator: Interpolator? = null,
        listener: AnimationListener? = null,
        delay: Int = 0,
    ): FloatAnimator? {
        // No sprite means no animation and a null return.
        val content = content ?: return null
        if (alphaTween == null) {
            alphaTween = FloatAnimator()
            alphaTween?.addTargetLocked(content)
            sceneManager?.addAnimator(alphaTween!!)
        } else {
            // On reuse, the running fade is finished and its targets are reset to the current
            // sprite, so the animator stays registered only once.
            alphaTween?.finish()
            alphaTween?.clearTargets()
            alphaTween?.addTargetLocked(content)
        }
        alphaTween?.setStartValues(start)
        alphaTween?.setEndValues(end)
        alphaTween?.setDuration(duration)
        alphaTween?.setStartDelay(delay)
        // A null interpolator keeps whatever the animator already had from an earlier call.
        if (interpolator != null) {
            alphaTween?.interpolator = interpolator
        }
        if (listener != null) {
            alphaTween?.addTarget(object : EmptyAnimatorListener() {
                override fun onAnimationEnd(animator: BaseAnimator) {
                    // The end callback is moved onto the main thread before the caller's listener
                    // runs.
                    GlobalScope
                        .launch(Dispatchers.Main) {
                            LogUtils.logInfoTagged(logTag, "aniAlpha finish=")
                            listener.onAnimationEnd(animator)
                        }
                }
            })
        }
        alphaTween?.start()
        return alphaTween
    }

    fun tweenPos(
        x: Float,
        y: Float,
        duration: Int,
        interpolator: Interpolator? = null,
        listener: AnimationListener? = null,
        delay: Int = 0,
    ): Vector3ValueAnimator? {
        val content = content ?: return null
        if (posTween == null) {
            posTween = Vector3ValueAnimator()
            posTween?.addTargetLocked(content)
            sceneManager?.addAnimator(posTween!!)
        } else {
            posTween?.finish()
            posTween?.clearTargets()
            posTween?.addTargetLocked(content)
        }
        // Starts from the stored x and y, converted to screen units, and keeps Z fixed at both
        // ends.
        posTween?.setStartValues(scaleToScreen(this.x), scaleToScreen(this.y), content.getTranslateZ())
        posTween?.setEndValues(scaleToScreen(x), scaleToScreen(y), content.getTranslateZ())
        posTween?.setDuration(duration)
        posTween?.setStartDelay(delay)
        if (interpolator != null) {
            posTween?.interpolator = interpolator
        }
        if (listener != null) {
            posTween?.addTarget(object : EmptyAnimatorListener() {
                override fun onAnimationEnd(animator: BaseAnimator) {
                    GlobalScope
                        .launch(Dispatchers.Main) {
                            LogUtils.logInfoTagged(logTag, "aniPos finish=")
                            listener.onAnimationEnd(animator)
                        }
                }
            })
        }
        posTween?.start()
        return posTween
    }

    fun tweenScale(
        sX: Float,
        sY: Float,
        duration: Int,
        interpolator: Interpolator? = null,
        listener: AnimationListener? = null,
        delay: Int = 0,
    ): Vector3Animator? {
        val content = content ?: return null
        if (scaleTween == null) {
            scaleTween = Vector3Animator()
            scaleTween?.addTargetLocked(content)
            sceneManager?.addAnimator(scaleTween!!)
        } else {
            scaleTween?.finish()
            scaleTween?.clearTargets()
            scaleTween?.addTargetLocked(content)
        }
        // Starts from the stored scale, which only setScale changes, and keeps Z.
        scaleTween?.setStartValues(
            scaleToScreen(scaleX),
            scaleToScreen(scaleY),
            content.getScaleZ()
        )
        scaleTween?.setEndValues(scaleToScreen(sX), scaleToScreen(sY), content.getScaleZ())
        scaleTween?.setDuration(duration)
        scaleTween?.setStartDelay(delay)
        if (interpolator != null) {
            scaleTween?.interpolator = interpolator
        }
        if (listener != null) {
            scaleTween?.addTarget(object : EmptyAnimatorListener() {
                override fun onAnimationEnd(animator: BaseAnimator) {
                    GlobalScope
                        .launch(Dispatchers.Main) {
                            LogUtils.logInfoTagged(logTag, "aniScale finish=")
                            listener.onAnimationEnd(animator)
                        }
                }
            })
        }
        scaleTween?.start()
        return scaleTween
    }

    /**
     * Hiding sets the sprite's alpha to 0 but keeps the stored alpha, so showing it again restores
     * that value.
     */
    fun setVisible(visible: Boolean) {
        this.visible = visible
        val content = content ?: return
        content.setAlpha(if (visible) alpha else 0f)
    }

    /**
     * Only animators that were already created are paused; resume works the same way.
     */
    open fun pause() {
        if (alphaTween != null) {
            alphaTween?.pause()
        }
        if (scaleTween != null) {
            scaleTween?.pause()
        }
        if (posTween != null) {
            posTween?.pause()
        }
    }

    open fun resume() {
        if (alphaTween != null) {
            alphaTween?.resume()
        }
        if (scaleTween != null) {
            scaleTween?.resume()
        }
        if (posTween != null) {
            posTween?.resume()
        }
    }

    /**
     * Runs only once; later calls return at once. Each animator is finished before it is
     * unregistered, and then the element leaves the scene.
     */
    open fun delete() {
        if (isDeleted) {
            return
        }
        isDeleted = true
        if (alphaTween != null) {
            alphaTween?.finish()
            sceneManager?.removeAnimator(alphaTween!!)
        }
        if (scaleTween != null) {
            scaleTween?.finish()
            sceneManager?.removeAnimator(scaleTween!!)
        }
        if (posTween != null) {
            posTween?.finish()
            sceneManager?.removeAnimator(posTween!!)
        }
        sceneManager?.removeElement(this)
        LogUtils.logInfoTagged(logTag, "删除元素:$path")
    }

    /**
     * The sprite's id, or an empty string when there is no sprite.
     */
    val text: String
        get() {
            val content = content
            return if (content != null) {
                content.spriteId
            } else {
                ""
            }
        }

    /**
     * Only stores the value; unlike applyRotation, it does not touch the sprite.
     */
    fun setRotation(rotation: Float) {
        this.rotation = rotation
    }

    fun getRotation(): Float {
        return rotation
    }

    init {
        // Each element takes the next creation id from its scene manager
        createTime = sceneManager.timestamp
        // Set here so that scaleToScreen and the tween registration can reach the manager;
        // subclass init blocks run after this one.
        this.sceneManager = sceneManager
        // Subclasses use createTime in sprite labels, so elements made one after another on one
        // manager get labels such as image5 and image6.
        sceneManager.timestamp = sceneManager.timestamp + 1
    }
}
