/*
 * Sprite that holds child sprites keyed by spriteId and forwards its resize, fade, translation and
 * scale to each child. Its draw renders nothing itself; it only drops children whose isActive() is
 * true, under a lock on the map. dispose hands each child to the ElementListener given by
 * setListener, then empties the map and marks the group active.
 */
package fenlanex

import app.element.TextureCache
import app.event.ElementListener
import app.math2.Easing
import app.shader.ShaderProgram

class GroupElement protected constructor() : Sprite(null) {
    private var children  =  HashMap<String, Sprite>()

    fun setListener(s: ElementListener) {
        listener = s
    }

    private var listener: ElementListener? = null
    override fun init() {

    }

    /**
     * Collects children first and removes them in a second pass, because removing from a HashMap
     * while iterating its values would throw ConcurrentModificationException.
     */
    override fun draw(shaderProgram: ShaderProgram, textureModel: TextureCache) {
        val toRemove = ArrayList<Sprite>()
        synchronized(children) {
            for (child in children!!.values) {
                if (child.isActive()) {
                    toRemove.add(child)
                }
            }
            for (child in toRemove) {
                children!!.remove(child.spriteId)
            }
        }
    }

    override fun prepareShader(program: ShaderProgram, textureModel: TextureCache) {
    }

    override fun resize(i: Int, i2: Int) {
        super.resize(i, i2)
        for (sprite in children!!.values) {
            sprite.resize(i, i2)
        }
    }


    override val renderType: RenderType? get() = RenderType.GROUP


    /**
     * Children reach releaseElement only while a listener is set; with none, they are just dropped
     * from the map.
     */
    override fun dispose() {
        for (child in children!!.values) {
            if (listener != null) {
                listener!!.releaseElement(child)
            }
        }
        children!!.clear()
        listener = null
        setActive(true)
    }

    /**
     * The group's alpha is the eased value of f, and opacity is alpha times fade. Children receive
     * the raw f through applyFade.
     */
    override fun setFade(f: Float) {
        val constrainedAlpha: Float = Easing.sCubicIn.evaluate(f, 0f, 1f)
        if (this.alpha != constrainedAlpha) {
            this.alpha = constrainedAlpha
        }
        opacity = alpha * fade
        for (child in children!!.values) {
            child.applyFade(f)
        }
    }

    /**
     * Each axis marks translationDirty only when its value changes, and a Z change also notifies
     * the owner. Children get the new values as their pivot on every call, whether or not anything
     * changed.
     */
    override fun setTranslation(f: Float, f2: Float, f3: Float) {
        if (f != translateX) {
            translateX = f
            translationDirty = true
        }
        if (f2 != translateY) {
            translateY = f2
            translationDirty = true
        }
        if (f3 != translateZ) {
            translateZ = f3
            translationDirty = true
            owner?.onTranslateZChanged(this)
        }
        for (child in children!!.values) {
            child.setPivot(f, f2, f3)
        }
    }

    /**
     * As in setTranslation, only changed axes set scaleDirty, but every child receives the values
     * through setPostScale on each call.
     */
    override fun setScale(f: Float, f2: Float, f3: Float) {
        if (scaleX != f) {
            scaleX = f
            scaleDirty = true
        }
        if (scaleY != f2) {
            scaleY = f2
            scaleDirty = true
        }
        if (scaleZ != f3) {
            scaleZ = f3
            scaleDirty = true
        }
        for (child in children!!.values) {
            child.setPostScale(f, f2, f3)
        }
    }
}
