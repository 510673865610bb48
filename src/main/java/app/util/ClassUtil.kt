/*
 * Reflection and service-file helpers. createInstance builds an object from a class name through
 * its no-argument constructor. readServiceImplementations lists implementation names from a
 * service provider file. Both log failures instead of throwing.
 */
package app.util

import app.common.LogUtils
import java.io.InputStream

object ClassUtil {
    private const val TAG = "ClassUtil"

    @JvmStatic
    fun <T> createInstance(className: String, clazz: Class<T>): T? {
        return try {
            // asSubclass throws ClassCastException when the named class does not extend clazz. The
            // generic catch turns that into null, as it does a missing no-argument constructor.
            val subclass = Class.forName(className).asSubclass(clazz)
            subclass.getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            LogUtils.error(TAG, "Class not found $className: ${e.message}")
            null
        } catch (e: Exception) {
            LogUtils.error(TAG, "Error while creating an instance of $className: ${e.message}")
            null
        }
    }

    /**
     * 读取服务提供文件
     * @param clazz 服务类
     * @return 服务实现类集合
     */
    fun readServiceImplementations(clazz: Class<*>): List<String> {
        val implementations = mutableListOf<String>()
        val serviceFile = "META-INF/services/${clazz.name}"
        LogUtils.debug(TAG, "readServiceImplementations: $serviceFile")
        var inputStream: InputStream? = null
        try {
            inputStream = Thread.currentThread().contextClassLoader?.getResourceAsStream(serviceFile)
            // Text after '#' is dropped and blank lines are skipped, so "a.B # note" yields "a.B".
            // A missing resource or a null context class loader yields an empty list.
            inputStream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.lineSequence()
                    .map { it.substringBefore('#').trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { implementations.add(it) }
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "Error while reading service implementations: ${e.message}")
        } finally {
            inputStream?.close()
        }
        return implementations
    }
}
