/*
 * Keeps the named float variables of an interactive wallpaper. It parses them from XML attributes
 * and creates system variables, whose names start with "u_", the first time they are looked up.
 * Two maps are shared: systemVariables holds only the u_ variables made by createGlobalVariable,
 * and allVariables holds every variable. hasVariable checks only allVariables, so each update
 * method touches a u_ variable only after a lookup has created it. Call init with a Context after
 * parsing, and onDestroy at teardown; the host drives updateDataPerFrame and the surface, touch,
 * dark-mode and storage updaters.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model

import android.content.Context
import android.content.res.Configuration
import android.os.Environment
import android.os.StatFs
import android.view.MotionEvent

import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ExpressionFactory
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.VariableExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.variable.ContinueUpdateVariable
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.variable.TimeVariable
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.variable.Variable

import app.common.LogUtils

import org.xmlpull.v1.XmlPullParser

import java.lang.reflect.InvocationTargetException

class VariableModel {

    companion object {
        private const val TAG = "VariableModel"
    }

    /**
     * Last size passed to updateSurfaceSize, used as divisors when touch coordinates are
     * normalized; both stay 0 until that call.
     */
    var surfaceWidth = 0
    var surfaceHeight = 0

    /**
     * Cache for getGlobalVariable, filled only by createGlobalVariable; updateTouchEvent reads it
     * directly.
     */
    private val systemVariables: HashMap<String, Variable> by lazy { HashMap() }
    /**
     * Every variable by name, parsed or system; addVariable rejects a name already present here.
     */
    private val allVariables: HashMap<String, Variable> by lazy { HashMap() }

    var context: Context? = null

    /**
     * Set once u_time is created, so updateDataPerFrame skips its loop while no time-driven
     * variable exists.
     */
    var hasContinueUpdateData = false
    private val continueUpdateVariables: ArrayList<ContinueUpdateVariable> by lazy {
        ArrayList()
    }

    /**
     * Chooses an implementation by name: most names get a writable VariableExpression that the
     * update methods overwrite later. u_width is a constant 2, which matches updateSurfaceSize
     * setting u_height to height/width*2. u_time becomes a TimeVariable advanced each frame. Any
     * other u_ name throws. The result is stored in both maps, so hasVariable reports it from then
     * on.
     */
    private fun createGlobalVariable(name: String): Variable {
        val variable: Variable
        when (name) {
            "u_touchX", "u_touchY", "u_dark_mode", "u_animatedValue", "u_height" -> {
                variable = Variable()
                variable.expression = VariableExpression()
                variable.name = name
            }
            "u_width" -> {
                variable = Variable()
                variable.expression = ConstExpression(2f)
                variable.name = name
            }
            "u_used_storage_size", "u_free_storage_size", "u_total_storage_size" -> {
                variable = Variable()
                variable.expression = VariableExpression()
                variable.name = name
            }
            "u_time" -> {
                hasContinueUpdateData = true
                variable = TimeVariable()
                variable.name = name
                continueUpdateVariables.add(variable)
            }
            else -> throw ColorfulException("global variable $name not support")
        }
        systemVariables[name] = variable
        allVariables[name] = variable
        return variable
    }

    /**
     * Returns the cached system variable, or creates and caches it on first request.
     */
    private fun getGlobalVariable(name: String): Variable {
        if (systemVariables.containsKey(name)) {
            return systemVariables[name]!!
        }
        val variable = createGlobalVariable(name)
        systemVariables[name] = variable
        return variable
    }

    /**
     * Throws instead of returning null, so an undefined plain name fails where it is used.
     */
    private fun getNormalVariable(name: String): Variable {
        if (allVariables.containsKey(name)) {
            return allVariables[name]!!
        }
        throw ColorfulException("variable $name has not defined")
    }

    /**
     * A persistent VariableExpression is registered as a global observer here only if init has
     * already set the context. Otherwise init registers it, so the outcome does not depend on call
     * order.
     */
    fun addVariable(variable: Variable) {
        if (allVariables.containsKey(variable.name)) {
            throw ColorfulException("variable " + variable.name + " duplicate definition")
        }

        val expression = variable.expression
        if (variable.globalPersist && expression is VariableExpression && context != null)
            expression.registerGlobalObserver(variable.name, context!!)

        allVariables[variable.name] = variable
    }

    // Names starting with "u_" are system variables, created on first access
    fun getVariable(id: String): Variable {
        if (id.startsWith("u_"))
            return getGlobalVariable(id)
        else
            return getNormalVariable(id)
    }

    /**
     * Returns the live map itself, so changes made by the caller change this model.
     */
    fun getVariableList(): HashMap<String, Variable> {
        return allVariables
    }

    /**
     * Gives 0 for a name not in allVariables and does not create it. A u_ name nobody has looked
     * up therefore reads 0.
     */
    fun getVariableValue(id: String): Float {
        if (hasVariable(id)) {
            return getVariable(id).expression.value
        }
        return 0f
    }

    fun hasVariable(id: String): Boolean {
        return allVariables.containsKey(id)
    }

    /**
     * Registers observers for the persistent variables parsed before a context existed, then seeds
     * u_dark_mode and the storage variables from the current system state.
     */
    fun init(context: Context) {
        this.context = context
        allVariables.values.forEach {
            val expression = it.expression
            if (it.globalPersist && expression is VariableExpression)
                expression.registerGlobalObserver(it.name, context)
        }

        updateDarkMode(context)
        updateStorageSize()
    }

    /**
     * Mirrors init: unregisters the same persistent observers, then drops the context so later
     * addVariable calls register nothing.
     */
    fun onDestroy() {
        allVariables.values.forEach {
            val expression = it.expression
            if (it.globalPersist && expression is VariableExpression)
                expression.unregisterGlobalObserver()
        }

        context = null
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Reads each attribute by its name and ignores unknown ones. The expression attribute is
     * handed to ExpressionFactory together with this model. The variable is added only after all
     * attributes are read, and a duplicate name throws from addVariable.
     */
    fun parseVariable(parse: XmlPullParser) {

        LogUtils.debug(
            TAG,
            "start parse variable: ${parse.getAttributeValue(null, "name")}"
        )
        val variable = Variable()

        for (i in 0 until parse.attributeCount) {
            val attrName = parse.getAttributeName(i)
            val attrValue = parse.getAttributeValue(null, attrName)

            when (attrName) {
                "name" -> {
                    variable.name = attrValue
                }
                "type" -> {
                    variable.type = attrValue
                }
                "globalPersist" -> {
                    variable.globalPersist = attrValue.equals("true", true)
                }
                "const" -> {
                    variable.const = attrValue.equals("true", true)
                }
                "expression" -> {
                    variable.expression = ExpressionFactory.parseExpression(
                        attrValue,
                        this
                    )
                }
            }

        }

        // A const variable is never globally persistent, whatever the attribute said.
        if (variable.const)
            variable.globalPersist = false

        // Non-const variables must stay writable, so a constant initial value is wrapped
        if (!variable.const && variable.expression is ConstExpression) {
            variable.expression = VariableExpression(variable.expression.value)
        }

        LogUtils.debug(TAG, "add var: ${variable.name}")
        addVariable(variable)
    }

    /**
     * Updates an existing variable, or adds a plain one holding a writable value. Failures are
     * logged, not thrown, so callers never see an exception.
     */
    fun setOrCreateVariableValue(id: String, value: Float) {
        try {
            if (hasVariable(id)) {
                setVariableValue(id, value)
            } else {
                val variable = Variable()
                variable.name = id
                variable.expression = VariableExpression(value)
                addVariable(variable)
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "setOrCreateVariableValue failed! name=$id, value=$value, err=${e.message}")
        }
    }

    /**
     * Only a VariableExpression can be written; for a const expression this logs a warning and
     * leaves the value unchanged. A missing u_ name is created by getVariable, while a missing
     * plain name throws and is logged.
     */
    fun setVariableValue(id: String, value: Float) {
        try {
            val variable = getVariable(id)
            val expression = variable.expression
            if (expression is VariableExpression) {
                expression.setValue(value, false)
            } else {
                LogUtils.warn(TAG, "setVariableValue failed! expression not is VariableExpression, name=$id, value=$value")
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "setVariableValue failed! name=$id, value=$value, err=${e.message}")
        }
    }

    /**
     * Does nothing unless u_animatedValue has already been created.
     */
    fun updateAnimatedValue(animatedValue: Float) {
        if (hasVariable("u_animatedValue")) {
            val variable = getGlobalVariable("u_animatedValue")
            (variable.expression as VariableExpression).setValue(animatedValue)
        }
    }

    /**
     * The stored value counts as dark when it is above 0, and the current state comes from the
     * night bits of uiMode. It writes 1 or 0 only when the two differ.
     */
    fun updateDarkMode(context: Context) {
        try {
            if (hasVariable("u_dark_mode")) {
                val pDarkMode = getVariableValue("u_dark_mode") > 0
                val cDarkMode =
                    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                if (cDarkMode == pDarkMode) return
                setVariableValue("u_dark_mode", if (cDarkMode) 1f else 0f)
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "updateDarkMode failed! ${e.message}")
        }
    }

    /**
     * Passes the frame delta unchanged to every time-driven variable, in the order they were
     * created.
     */
    fun updateDataPerFrame(dt: Long) {
        if (hasContinueUpdateData) {
            continueUpdateVariables.forEach {
                it.updateEveryFrame(dt)
            }
        }
    }

    /**
     * Runs if any one of the three storage variables exists, then writes all three, which creates
     * any that are missing. For example, total 64e9 and available 20e9 give used 44e9.
     */
    fun updateStorageSize() {
        try {
            if (hasVariable("u_free_storage_size") || hasVariable("u_total_storage_size") || hasVariable("u_used_storage_size")) {
                val path = Environment.getExternalStorageDirectory()
                val statfs = StatFs(path.absolutePath)
                val total = statfs.totalBytes
                val left = statfs.availableBytes
                setVariableValue("u_free_storage_size", left.toFloat())
                setVariableValue("u_total_storage_size", total.toFloat())
                setVariableValue("u_used_storage_size", (total - left).toFloat())
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "updateStorageSize failed! ${e.message}")
        }
    }

    /**
     * u_height is the aspect ratio scaled to the width of 2. For example, 1080x2400 gives
     * 2400/1080*2 ≈ 4.44.
     */
    fun updateSurfaceSize(width: Int, height: Int) {
        this.surfaceWidth = width
        this.surfaceHeight = height

        if (hasVariable("u_height")) {
            val variable = getGlobalVariable("u_height")
            (variable.expression as VariableExpression).setValue(height.toFloat() / width * 2)
        }
    }

    // Maps touch coordinates to normalized space: x in [-1, 1], y scaled by the aspect ratio
    fun updateTouchEvent(event: MotionEvent?) {
        event?.run {
            val uTouchX = systemVariables["u_touchX"]
            uTouchX?.run {
                (expression as VariableExpression).setValue(x / surfaceWidth * 2.0f - 1)
            }

            // With width 1080 and height 2400, x=540 maps to 0. y=0 maps to 2400/1080 ≈ 2.22 and
            // y=2400 to -2.22, so y grows upward. Each axis is written only if its u_ variable is
            // already in systemVariables.
            val uTouchY = systemVariables["u_touchY"]
            uTouchY?.run {
                (expression as VariableExpression).setValue((surfaceHeight.toFloat() / surfaceWidth) * (y / surfaceHeight * -2.0f + 1))
            }
        }
    }

}
