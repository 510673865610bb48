package element

import android.content.Context
import android.view.SurfaceHolder
import app.animation.BaseAnimator
import app.element.ElementModel2
import app.render7.ElementView
import fenlanex.Sprite

/**
 * The sprites of the render-design scene and the GL view that draws them into the wallpaper's
 * surface: an ElementModel2 shown by an ElementView.
 */
class ElementListener private constructor(context: Context) {
    private val model = ElementModel2()
    private val view = ElementView(model, context)
    private var holder: SurfaceHolder? = null

    fun onSurfaceHolderReady(holder: SurfaceHolder) {
        this.holder = holder
    }

    fun surfaceCreated(holder: SurfaceHolder) {
        view.attachSurface(this.holder ?: holder)
    }

    fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        view.updateSurfaceSize(holder, format, width, height)
    }

    fun surfaceDestroyed(holder: SurfaceHolder) {
        view.detachSurface(holder)
    }

    fun addSprite(sprite: Sprite) {
        model.addElement(sprite)
    }

    fun removeSprite(id: String) {
        model.removeElement(id)
    }

    /** "kind:spriteId" of every sprite shown. */
    fun getElementIds(): List<String> = model.describeElements()

    fun addAnimator(animator: BaseAnimator) {
        view.addAnimator(animator)
    }

    fun removeAnimator(animator: BaseAnimator) {
        view.removeAnimator(animator)
    }

    fun pause() {
        view.pause()
    }

    fun resume() {
        view.resume()
    }

    companion object {
        @Volatile
        private var instance: ElementListener? = null

        fun getInstance(context: Context): ElementListener =
            instance ?: synchronized(this) {
                instance ?: ElementListener(context.applicationContext ?: context).also { instance = it }
            }
    }
}
