/*
 * Resolves a function name to a FunctionImp and caches the instances in funcMap. Names listed by
 * CommonFunctionImp are checked first, then those of CustomFunctionImp; each of these groups
 * shares one instance, stored under the key common or custom. Any other name is looked up in the
 * cache by its lowercase form, and otherwise loaded by reflection from a class whose name is built
 * from the function name.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression

import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.function.CommonFunctionImp
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.function.CustomFunctionImp
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.function.FunctionImp

object FunctionFactory {
    private const val FUNCTION_PACKAGE = ".function"
    private const val FUNCTION_SUFFIX = "FunctionImp"

    private val funcMap: HashMap<String, FunctionImp> = hashMapOf()

    /**
     * Builds a fully qualified class name, so foo becomes this package plus
     * .function.FooFunctionImp; only the first character changes case. Returns null when the class
     * has no package.
     */
    private fun findFunctionImp(funcName: String): String? {
        val upperCase = funcName[0].uppercaseChar()
        val firstUpperCaseName = "$upperCase${funcName.substring(1, funcName.length)}"
        return FunctionFactory::class.java.`package`?.let { "${it.name}$FUNCTION_PACKAGE.${firstUpperCaseName}$FUNCTION_SUFFIX" }
    }

    private fun registerFunction(funcName: String, functionImp: FunctionImp) {
        funcMap[funcName] = functionImp
    }

    fun createFunction(func: String): FunctionImp {
        if (CommonFunctionImp.supportCommonFunction(func.lowercase())) {
            return if (funcMap.containsKey("common")) {
                funcMap["common"]!!
            } else {
                val functionImp = CommonFunctionImp()
                registerFunction("common", functionImp)
                functionImp
            }
        }

        if (CustomFunctionImp.supportFunction(func.lowercase())) {
            return if (funcMap.containsKey("custom")) {
                funcMap["custom"]!!
            } else {
                val functionImp = CustomFunctionImp()
                registerFunction("custom", functionImp)
                functionImp
            }
        }

        if (funcMap.containsKey(func.lowercase())) {
            return funcMap[func.lowercase()]!!
        }

        val functionImpName = findFunctionImp(func) ?: throw ColorfulException("do not support function: $func")

        // Only ClassNotFoundException becomes a ColorfulException; a class without a public no-arg
        // constructor, or one that is not a FunctionImp, fails with the reflection or cast
        // exception instead.
        try {
            val functionImp = Class.forName(functionImpName).getConstructor().newInstance() as FunctionImp
            registerFunction(func.lowercase(), functionImp)
            return functionImp
        } catch (e: ClassNotFoundException) {
            throw ColorfulException("can not find functionImp: $functionImpName")
        }
    }
}
