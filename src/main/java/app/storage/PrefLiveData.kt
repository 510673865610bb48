/*
 * Mirrors one SharedPreferences entry as LiveData. It starts at defaultValue, and then load
 * replaces that with the stored value if one exists and differs. setValue and postValue both
 * persist through save before notifying observers. load calls super.setValue, so reading the
 * stored value never writes it back. Primitives use matching preference types, and other objects
 * are stored as Gson JSON.
 */
package app.storage

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson

class PrefLiveData<T>(
    private val sp: SharedPreferences,
    private val spKey: String,
    private val defaultValue: T,
    private val type: Class<T>? = null,
) : MutableLiveData<T>(defaultValue) {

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
            when (val raw = sp.all[spKey]) {
                is Int -> sp.getInt(spKey, defaultValue as? Int ?: 0)
                is String -> deserialize(raw)
                is Boolean -> sp.getBoolean(spKey, defaultValue as? Boolean ?: false)
                is Float -> sp.getFloat(spKey, defaultValue as? Float ?: 0f)
                is Long -> sp.getLong(spKey, defaultValue as? Long ?: 0L)
                else -> null
            }
        }.getOrNull()?.let {
            // LiveData's setValue must run on the main thread, so an instance whose stored value
            // differs from defaultValue must be constructed there.
            if (it != value) super.setValue(it as T)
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
                null -> remove(spKey)
                else -> putString(spKey, gson.toJson(value))
            }
            apply()
        }
    }

    /**
     * The value is saved at once on the calling thread, while observers get it only after the
     * main-thread post.
     */
    override fun postValue(value: T) {
        save(value); super.postValue(value)
    }

    override fun setValue(value: T) {
        save(value); super.setValue(value)
    }
}
