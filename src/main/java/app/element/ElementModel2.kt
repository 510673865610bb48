/*
 * Keeps the scene's sprites in an ElementStore, counts them by render type, and tells registered
 * listeners when a sprite is added or removed. Adding and removing both lock on the store, update
 * the matching counter, and notify listeners while still holding that lock. A listener therefore
 * runs before any other locked store operation can start. Resizing and describing also lock on the
 * store, but dispose and releaseMainResources walk it without locking.
 */
package app.element

import fenlanex.Sprite
import fenlanex.StateListener
import effects.EffectsLogger
import lifecycle.Disposable

class ElementModel2 : Disposable {
    companion object {
        private const val TAG = "ElementModel"
    }

    /**
     * There is one counter per render type. addElement raises, and removeElement lowers, the
     * counter that matches the sprite's getRenderType. Types outside these six change no counter.
     */
    var textureCount: Int = 0
    var colorCount: Int = 0
    var oesCount: Int = 0
    var lottieCount: Int = 0
    var spineCount: Int = 0
    var fenlaNexCount: Int = 0

    val elements: ElementStore = ElementStore()

    /**
     * The list is created on the first addListener call or the first notification. Listeners run
     * in registration order, and this class has no way to remove one.
     */
    private val listeners: ArrayList<StateListener> by lazy { ArrayList() }

    override fun dispose() {
        // The iterator's type allows null entries, so each entry is null-checked. The store is
        // emptied only after every sprite is disposed.
        for (element in elements) {
            element?.dispose()
        }
        elements.clear()
        EffectsLogger.debug(TAG, "release element gl resource")
    }

    fun addListener(listener: StateListener) {
        listeners.add(listener)
    }

    fun resizeAll(width: Int, height: Int) {
        synchronized(elements) {
            elements.forEach {
                it?.resize(width, height)
            }
        }
    }

    fun addElement(element: Sprite) {
        synchronized(elements) {
            EffectsLogger.debug(TAG, "addElement: ${element.spriteId}")
            // A sprite with an id that is already stored replaces the stored one, and the store
            // places it by its translate Z.
            elements.putElement(element.spriteId, element)
            when (element.getRenderType()) {
                Sprite.RenderType.OES -> oesCount++
                Sprite.RenderType.COLOR -> colorCount++
                Sprite.RenderType.TEXTURE -> textureCount++
                Sprite.RenderType.LOTTIE -> lottieCount++
                Sprite.RenderType.SPINE -> spineCount++
                Sprite.RenderType.FENLANEX -> fenlaNexCount++
                else -> {}
            }
            notifyElementAdded(element)
        }

    }

    fun releaseMainResources() {
        elements.forEach {
            it?.init()
        }
        EffectsLogger.debug(TAG, "release element main resource")

    }

    fun describeElements(): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        synchronized(elements) {
            for (element in elements) {
                if (element == null) continue
                // Keeps only the first package segment of the class name. For example, class
                // fenlanex.Sprite with id "a" gives "fenlanex:a".
                list.add(element.javaClass.name.split(".").first() + ":" + element.spriteId)
            }
        }
        return list
    }

    /*不知道Elements是否包含*/
    fun removeElement(id: String): Sprite? {
        synchronized(elements) {
            EffectsLogger.debug(TAG, "removeElement: $id")
            // Counters and listeners change only when the id was stored. An unknown id returns
            // null and notifies nobody.
            val removed = elements.removeById(id)
            removed?.let {
                when (it.getRenderType()) {
                    Sprite.RenderType.OES -> oesCount--
                    Sprite.RenderType.COLOR -> colorCount--
                    Sprite.RenderType.TEXTURE -> textureCount--
                    Sprite.RenderType.LOTTIE -> lottieCount--
                    Sprite.RenderType.SPINE -> spineCount--
                    Sprite.RenderType.FENLANEX -> fenlaNexCount--
                    else -> {}
                }
            }
            notifyElementRemoved(removed)
            return removed
        }

    }

    private fun notifyElementAdded(element: Sprite?) {
        for (l in listeners) {
            l.onElementAdded(element)
        }
    }

    private fun notifyElementRemoved(element: Sprite?) {
        element?.let {
            for (l in listeners) {
                l.onElementRemoved(element)
            }
        }
    }
}
