/*
 * Connects ElementModel2's sprites and a list of animators to a GL renderer drawing into a
 * SurfaceHolder supplied from outside. Model callbacks for added and removed elements and z
 * changes are held in locked pending lists or queued with queueEvent. onStartDrawFrame, called by
 * the renderer as a FrameListener, drains this work at the start of each frame. The host forwards
 * the surface lifecycle through attachSurface, updateSurfaceSize, pause, resume and detachSurface
 * to an inner GLSurfaceView, which exists only after a holder is attached.
 */
package app.render7

import fenlanex.Sprite
import fenlanex.StateListener
import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.SurfaceHolder
import app.animation.BaseAnimator
import app.element.ElementModel2
import effects.EffectsLogger
import frame.ElementRenderer
import frame.FrameListener

class ElementView(elementModel: ElementModel2, context: Context) : FrameListener, StateListener {
    private val context: Context
    private var animators: ArrayList<BaseAnimator> = arrayListOf()
    private val elementModel: ElementModel2
    private var paused = false
    private var renderer: ElementRenderer? = null
    private var viewHeight = 0
    private var viewWidth = 0
    /**
     * Each pending list is created on first access and serves as its own lock, shared by the model
     * callbacks and onStartDrawFrame.
     */
    private val pendingAdd = lazy { ArrayList<Sprite>() }
    private val pendingRemove = lazy { ArrayList<Sprite>() }
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * This stays null until attachSurface supplies a holder. Every method checks it, so GL work
     * requested before attaching is skipped.
     */
    private var glView: ElementView.DisplayGlView? = null
    /**
     * This flag is written only while holding the elementModel.elements lock. onTranslateZChanged
     * sets it, and onStartDrawFrame clears it after flushPending.
     */
    private var hasPendingChanges = false

    init {
        this.context = context
        this.elementModel = elementModel
        // Registration happens here in init, so callbacks can arrive before any surface or
        // renderer exists.
        elementModel.addListener(this)
    }

    private fun getPendingAdd(): ArrayList<Sprite>{
        return pendingAdd.value
    }

    private fun getPendingRemove(): ArrayList<Sprite>{
        return pendingRemove.value
    }

    override fun onElementRemoved(element: Sprite) {
        element.onHide()

        element.init()
        // While paused, disposal waits in the pending list and runs in the next onStartDrawFrame.
        // Otherwise it is queued to the GL thread. If there is no glView, the element is not
        // disposed.
        if (paused) {
            synchronized(getPendingRemove()) { getPendingRemove().add(element) }
        } else if ((glView != null)) {
            glView!!.queueEvent { element.dispose() }
        }
    }

    override fun onElementAdded(element: Sprite) {
        element.owner = this
        // Before the renderer reports ready, an element only gets its owner set and is never
        // queued for prepareElement.
        if (renderer != null && renderer!!.isReady()) {
            synchronized(getPendingAdd()) {
                EffectsLogger.debug(TAG, "padding element")
                getPendingAdd().add(element)
            }
        }
    }

    /**
     * Each frame handles work in this order: prepare queued additions, dispose deferred removals,
     * advance animators, then apply pending z re-sorting.
     */
    override fun onStartDrawFrame() {
        // The isEmpty check without a lock is a quick skip. The list is read again under its lock
        // before it is used.
        if (!getPendingAdd().isEmpty()) {
            EffectsLogger.debug(TAG, "handle padding element")
            synchronized(getPendingAdd()) {
                for (ele in getPendingAdd()) {
                    if (renderer != null) {
                        renderer!!.prepareElement(ele)
                    }
                }
                getPendingAdd().clear()
            }
        }
        if (!getPendingRemove().isEmpty() ) {
            EffectsLogger.debug(TAG, "handle remove element")
            synchronized(getPendingRemove()) {
                for (ele in getPendingRemove()) {
                    ele.dispose()
                }
                getPendingRemove().clear()
            }
        }
        // The minimum delay this returns is ignored.
        updateAnimators()

        synchronized(elementModel.elements) {
            if (hasPendingChanges) {
                elementModel.elements.flushPending()
                hasPendingChanges = false
            }
        }

    }

    override fun onEndDrawFrame() {

    }

    /**
     * Queues the element for re-sorting. flushPending runs at the start of the next frame.
     */
    override fun onTranslateZChanged(element: Sprite) {
        synchronized(elementModel.elements) {
            elementModel.elements.enqueue(element)
            hasPendingChanges = true
        }
    }

    fun addAnimator(animator: BaseAnimator) {
        if (glView != null) {
            // Queuing the add means the list changes on the GL thread between frames. If there is
            // no glView, the animator is dropped.
            glView!!.queueEvent { synchronized(animators) { animators.add(animator) } }
        }
    }

    private fun createGlView() {
        // Without a holder nothing is built, so the renderer stays null until the first
        // attachSurface. Until then, onElementAdded queues nothing.
        if (surfaceHolder == null) {
            return
        }
        val view = DisplayGlView(context, null)
        this.renderer = ElementRenderer(view.context, this.elementModel, this)
        view.setHolderOverride(this.surfaceHolder!!)
        // GLSurfaceView requires these settings before setRenderer, because setRenderer starts its
        // GL thread.
        view.setEGLContextClientVersion(3)
        view.setPreserveEGLContextOnPause(true)
        view.setRenderer(renderer)
        this.glView = view
    }


    fun updateSurfaceSize(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        // A call with an unchanged size, such as a second 1080x1920, returns early. The first call
        // always continues because the stored size starts at 0x0.
        if (viewWidth == width && viewHeight == height) {
            return
        }
        this.viewWidth = width
        this.viewHeight = height
        if (glView != null) {
            glView!!.surfaceChanged(holder!!, format, width, height)
        }
        if (glView != null) {
            // The model is resized on the GL thread after the view has learned the new size.
            glView!!.queueEvent { elementModel.resizeAll(width, height) }
        }
    }



    fun attachSurface(surfaceHolder: SurfaceHolder) {
        val prevHolder = this.surfaceHolder
        // The first attach builds the GL view. A later attach destroys the old surface, points the
        // holder override at the new holder and then reports it as created.
        if (prevHolder == null) {
            this.surfaceHolder = surfaceHolder
            createGlView()
            if (glView != null) {
                this.glView!!.surfaceCreated(surfaceHolder)
            }
        } else {
            if (glView != null) {
                glView!!.surfaceDestroyed(prevHolder)
            }
            this.surfaceHolder = surfaceHolder
            if (glView != null) {
                glView!!.setHolderOverride(surfaceHolder)
            }
            if (glView != null) {
                glView!!.surfaceCreated(this.surfaceHolder!!)
            }
        }
    }

    fun detachSurface(holder: SurfaceHolder?) {
        // Pausing first stops element work and GL rendering. Main resources are then released,
        // model disposal is queued to the GL thread, and finally the view is detached, which also
        // disposes the renderer.
        pause()
        elementModel.releaseMainResources()
        if (glView != null) {
            glView!!.queueEvent { elementModel.dispose() }
        }
        if (glView != null) {
            glView!!.surfaceDestroyed(holder!!)
        }
        if (glView != null) {
            glView!!.detach()
        }
    }

    /**
     * Element work and animators stop before GL rendering pauses. The paused flag makes
     * onElementRemoved defer disposal.
     */
    fun pause() {
        synchronized(elementModel.elements) {
            for (element in elementModel.elements) {
                if (element == null) {
                    continue
                }
                element!!.cancelPending()
            }
        }
        synchronized(animators) {
            for (animator in animators) {
                animator.pause()
            }
        }



        paused = true
        if (glView != null) {
            glView!!.onPause()
        }
    }


    fun removeAnimator(animator: BaseAnimator) {
        if (glView != null) {
            glView!!.queueEvent { synchronized(animators) { animators.remove(animator) } }
        }

    }

    fun resume() {
        if (glView != null) {
            glView!!.onResume()
        }
        // This reverses pause: GL rendering resumes first, then elements are shown and animators
        // resumed.
        paused = false


        synchronized(elementModel.elements) {
            for (element in elementModel.elements) {
                if (element == null) {
                    continue
                }
                element!!.onShow()
            }
        }
        synchronized(animators) {
            for (animator in animators) {
                animator.resume()
            }
        }
    }

    private fun updateAnimators(): Long {
        // Only active animators advance to the shared frame time, but the remaining delay is taken
        // from every animator. With no animators the result is Long.MAX_VALUE.
        var minDelay = Long.MAX_VALUE
        synchronized(animators) {
            val frameTime = System.currentTimeMillis()
            for (animator in animators) {
                if (animator.isActive()) {
                    animator.update(frameTime)
                }
                minDelay = Math.min(animator.getRemainingDelay(frameTime), minDelay)
            }
        }
        return minDelay
    }

    private inner class DisplayGlView(context: Context, attrs: AttributeSet?) :
        GLSurfaceView(context, attrs) {
        private var holder: SurfaceHolder? = null

        fun setHolderOverride(holder: SurfaceHolder) {
            this.holder = holder
        }

        override fun getHolder(): SurfaceHolder {
            // This makes the view render into the holder given to attachSurface. If none has been
            // set, it falls back to the view's own holder.
            return (((if (this.holder == null) super.getHolder() else this.holder))!!)
        }

        fun detach() {
            // This exposes the protected teardown so ElementView can run it without removing the
            // view from a window.
            onDetachedFromWindow()
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Renderer disposal is tied to detach, so detachSurface releases the renderer as well.
            this@ElementView.renderer?.dispose()
        }

        override fun onPause() {
            super.onPause()
            EffectsLogger.debug(TAG, "view::pause")
        }

        override fun onResume() {
            super.onResume()
            EffectsLogger.debug(TAG, "view::resume")
        }
    }

    companion object {
        const val TAG = "DisplayController"
    }
}
