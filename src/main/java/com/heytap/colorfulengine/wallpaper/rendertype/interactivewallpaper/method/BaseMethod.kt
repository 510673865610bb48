/*
 * Base class for a named action that keeps a list of targets and acts on them when trigger is
 * called by a subclass.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method

abstract class BaseMethod(val no: String, val type: String) {
    /**
     * The list is only created on first access and is never cleared here, so adding the same
     * target twice makes it run twice.
     */
    val targets: ArrayList<MethodTarget> by lazy { ArrayList<MethodTarget>() }
    /**
     * 添加target后续才调用trigger
     */
    fun addTarget(target: MethodTarget) {
        targets.add(target);
    }

    /**
     * 调用之后，会调用target相应的方法。
     * trigger之前应该将targets初始化好，否则无效（目前没做完全检查）
     */
    abstract fun trigger()
}
