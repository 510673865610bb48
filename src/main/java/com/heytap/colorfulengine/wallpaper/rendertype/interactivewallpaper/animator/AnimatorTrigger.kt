/*
 * Dispatches wallpaper lifecycle, surface, touch and device events to BaseMethod objects
 * registered under numeric event codes. addMethod files each method under its no value. Each
 * listener callback looks up one fixed code and calls trigger on every method filed there, in the
 * order they were added. The codes are grouped as 1xx for lifecycle, 2xx for surface, 3xx for
 * offset and touch input, and 4xx for battery, charging and sensor.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method.BaseMethod

class AnimatorTrigger : IMethodListener {
    /**
     * Keyed by event code. A code is present only once a method with that no has been added.
     */
    private val methodList: HashMap<String, ArrayList<BaseMethod>> = hashMapOf()

    /**
     * An event with no registered methods does nothing.
     */
    private fun invokeMethod(eventId: String) {
        if (methodList.containsKey(eventId)) {
            methodList[eventId]!!.forEach {
                it.trigger()
            }
        }
    }

    override fun onTouchEvent() {
        invokeMethod("302")
    }

    override fun onLowBattery() {
        invokeMethod("401")
    }

    override fun onCharging() {
        invokeMethod("402")
    }

    override fun onSensorChanged() {
        invokeMethod("403")
    }

    override fun onSurfaceCreated() {
        invokeMethod("201")
    }

    override fun onSurfaceChanged() {
        invokeMethod("202")
    }

    override fun onSurfaceDestroyed() {
        invokeMethod("204")
    }

    /**
     * Redraw uses 203 and destroy uses 204, so the codes do not follow the order of the callbacks.
     */
    override fun onSurfaceRedrawNeeded() {
        invokeMethod("203")
    }

    override fun onCreate() {
        invokeMethod("101")
    }

    override fun onStart() {
        invokeMethod("102")
    }

    override fun onResume() {
        invokeMethod("103")
    }

    override fun onPause() {
        invokeMethod("104")
    }

    override fun onResumeFromLock() {
        invokeMethod("106")
    }

    override fun onUserPresentFromLock() {
        invokeMethod("107")
    }

    override fun onNormalVisible() {
        invokeMethod("105")
    }

    override fun onPauseFromLock() {
        invokeMethod("108")
    }

    override fun onStop() {
        invokeMethod("109")
    }

    override fun onDestroy() {
        invokeMethod("110")
    }

    override fun onOffsetsChanged() {
        invokeMethod("301")
    }

    override fun onMotionDown() {
        invokeMethod("303")
    }

    override fun onMotionMove() {
        invokeMethod("304")
    }

    override fun onMotionUp() {
        invokeMethod("305")
    }

    override fun onClick() {
        invokeMethod("306")
    }

    override fun onDoubleClick() {
        invokeMethod("307")
    }

    /**
     * Adding the same method twice makes it trigger twice per event.
     */
    fun addMethod(methodImp: BaseMethod) {
        var eventList = methodList[methodImp.no]
        if (eventList == null) {
            eventList = arrayListOf()
            methodList[methodImp.no] = eventList
        }
        eventList.add(methodImp)
    }
}
