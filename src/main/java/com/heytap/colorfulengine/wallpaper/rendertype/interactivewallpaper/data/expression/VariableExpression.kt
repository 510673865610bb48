/*
 * Holds a mutable float that notifies registered observers when it changes, and can optionally
 * mirror it to a named GlobalSetting in both directions. An observer can veto a change by
 * returning false, which rolls the value back.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression

import android.content.Context

import app.common.LogUtils

open class VariableExpression(private var value: Float = 0f) : Expression() {
    companion object {
        private const val TAG = "VariableExpression"
    }

    private var globalSetting: GlobalSetting? = null

    override fun getValue(): Float {
        return value
    }

    private val observers: ArrayList<IObserver> = arrayListOf()

    fun observe(observer: VariableExpression.IObserver) {
        LogUtils.debug("VariableExpression", "${this::class.simpleName} addObserver: ${observer::class.simpleName}")
        observers.add(observer)
    }

    /**
     * Only the first registration takes effect until unregisterGlobalObserver clears
     * globalSetting. Values coming from the setting are applied with isNeedUpdateGlobal false, so
     * they are not written straight back.
     */
    fun registerGlobalObserver(name: String, context: Context) {
        globalSetting?.let {
            LogUtils.debug(TAG, "registerGlobalObserver globalSetting is not null, skip to register! name=$name")
            return
        }
        val setting = GlobalSetting(context, name)
        setting.registerObserver(object : GlobalSetting.ValueChangeObserver {
            override fun onChanged() {
                this@VariableExpression.setValue(setting.getGlobalValue(value), false)
            }

        })
        setValue(setting.getGlobalValue(value), false)
        globalSetting = setting
    }

    /**
     * Does nothing when the value is unchanged. Observers run in registration order; if one
     * returns false the old value is restored, yet the remaining observers are still called with
     * newValue. For example, 1 set to 2 with a vetoing observer ends at 1 and writes nothing
     * globally, because the write needs value to differ from oldValue.
     */
    fun setValue(newValue: Float, isNeedUpdateGlobal: Boolean = true) {
        LogUtils.debug(
            "VariableExpression",
            "${this::class.simpleName} setValue: $value -> $newValue" +
                    ", the size of observers is ${observers.size}."
        )
        val oldValue = value
        if (newValue != oldValue) {
            value = newValue
            observers.forEach {
                LogUtils.debug("VariableExpression", "setValue: observer = ${it::class.simpleName}")
                if (!it.onValueChange(oldValue, newValue)) {
                    LogUtils.error("VariableExpression", "Can't set value because the callback return false.")
                    value = oldValue
                }
            }
            if (globalSetting != null && isNeedUpdateGlobal && value != oldValue) {
                globalSetting?.putGlobalValue(value)
            }
        }
    }

    fun unregisterGlobalObserver() {
        globalSetting?.unregisterObserver()
        globalSetting = null
    }

    interface IObserver {
        fun onValueChange(oldValue: Float, newValue: Float): Boolean
    }
}
