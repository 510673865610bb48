package reflection

import java.lang.reflect.Method

/**
 * Calls a method by name, picking the one with as many parameters as arguments given. Failures
 * (no such method, access, the method's own exception) are thrown to the caller.
 */
object ReflectionHelper {

    @JvmStatic
    fun invokeStatic(cls: Class<*>, methodName: String, vararg args: Any?): Any? =
        find(cls.declaredMethods, methodName, args.size).invoke(null, *args)

    @JvmStatic
    fun invoke(target: Any, methodName: String, vararg args: Any?): Any? =
        find(target.javaClass.methods, methodName, args.size).invoke(target, *args)

    private fun find(methods: Array<Method>, name: String, count: Int): Method =
        methods.first { it.name == name && it.parameterCount == count }.apply { isAccessible = true }
}
