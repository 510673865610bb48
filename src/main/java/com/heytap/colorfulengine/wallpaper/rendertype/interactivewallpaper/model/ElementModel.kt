/*
 * Holds every element of the scene, keyed by id, and passes scene-wide events to each element in
 * the order they were added. Those events are data-change listeners, wallpaper offset changes,
 * surface size changes and disposal. The owner fills the model through addElement and should
 * register listeners only afterwards, because listener registration reaches only elements already
 * present. dispose releases each element and empties the model.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model

import app.common.LogUtils
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.IDataChangeCallback
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement
import lifecycle.Disposable

/**
 * 当前渲染的数据模型
 */
class ElementModel : Disposable {

    companion object{
        private const val TAG = "ElementModel"
    }

    /**
     * 所有渲染对象列表
     */
    val elementList = LinkedHashMap<String, BaseElement>()

    /**
     * Each element present at call time gets the listener. Elements added later are not registered
     * and need a separate call.
     */
    fun addDataChangedListener(listener: IDataChangeCallback) {
        val iter = elementList.iterator()
        while (iter.hasNext()) {
            val element = iter.next().value
            element.registerDataChangeCallback(listener)
        }
    }

    fun addElement(element: BaseElement) {
        // A replaced element is not disposed here; only elements still in the map are released by
        // dispose.
        this.elementList[element.id] = element
    }

    override fun dispose() {
        LogUtils.debug(TAG, "dispose element")
        val iter = this.elementList.iterator()
        while (iter.hasNext()) {
            val element = iter.next().value
            element.dispose()
        }
        // The map is cleared only after every element has been disposed, so the model can be
        // filled again afterwards.
        this.elementList.clear()

    }

    fun handleOffsetChanged(offsetX: Float, offsetY: Float,offsetXStep:Float,offsetYStep:Float,pageIndex: Int,pageCount:Int) {
        //所有element渲染对象更新偏移
        val iter = this.elementList.iterator()
        while (iter.hasNext()) {
            val element = iter.next().value
            // All six values are passed through unchanged, so each element works out its own
            // response from the page index and count.
            element.onOffsetChanged(offsetX, offsetY,offsetXStep,offsetYStep,pageIndex,pageCount)
        }
    }

    fun handleSizeGLResource(surfaceWidth: Int, surfaceHeight: Int, standardWidth: Expression,standardHeight:Expression) {
        // Zero standard sizes are rejected before any element sees them, because elements receive
        // them alongside the surface size. In that case the elements keep their previous sizing.
        if(standardWidth.value == 0f || standardHeight.value == 0f) {
            LogUtils.error(TAG, "Wrong parameter, standardWidth: ${standardWidth.value}, standardHeight: ${standardHeight.value}")
            return
        }

        val iter = this.elementList.iterator()
        while (iter.hasNext()) {
            val element = iter.next().value
            element.onSurfaceSizeChanged(surfaceWidth, surfaceHeight, standardWidth, standardHeight)
        }
    }
}
