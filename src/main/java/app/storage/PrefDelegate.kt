/*
 * Keeps one SharedPreferences entry cached in memory. The constructor reads it once through load,
 * the getter of value returns the cached copy, and the setter writes through save before updating
 * the cache. Primitives map to matching preference types, and other objects are stored as Gson
 * JSON strings, parsed back when type is given.
 */
package app.storage

import android.content.SharedPreferences
import com.google.gson.Gson

class PrefDelegate<T>(
    private val sp: SharedPreferences,
    private val spKey: String,
    private val defaultValue: T,
    private val type: Class<T>? = null,
) {

    private var cached: T? = defaultValue
    private val gson = Gson()

    init {
        load()
    }

    @Suppress("UNCHECKED_CAST")
    private fun deserialize(value: String?): T? =
        if (type != null) gson.fromJson(value, type) else value as? T

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        runCatching {
            // The stored type picks the branch; for example, a String entry with type set is
            // parsed from JSON. A missing key, a null result or any exception leaves cached at
            // defaultValue.
            when (val raw = sp.all[spKey]) {
                is Int -> sp.getInt(spKey, defaultValue as? Int ?: 0)
                is String -> deserialize(raw)
                is Boolean -> sp.getBoolean(spKey, defaultValue as? Boolean ?: false)
                is Float -> sp.getFloat(spKey, defaultValue as? Float ?: 0f)
                is Long -> sp.getLong(spKey, defaultValue as? Long ?: 0L)
                else -> null
            }
        }.getOrNull()?.let {
            if (it != cached) cached = it as T
        }
    }

    private fun save(value: T?) {
        sp.edit().apply {
            when (value) {
                is Int -> putInt(spKey, value)
                is String -> putString(spKey, value)
                is Boolean -> putBoolean(spKey, value)
                is Float -> putFloat(spKey, value)
                is Long -> putLong(spKey, value)
                // Assigning null removes the key, so a later instance's load falls back to
                // defaultValue.
                null -> remove(spKey)
                else -> putString(spKey, gson.toJson(value))
            }
            apply()
        }
    }

    var value: T?
        get() = cached
        set(newValue) {
            save(newValue)
            // apply writes in the background, but the cache changes here right away, so value
            // returns the new value at once.
            cached = newValue
        }
}
