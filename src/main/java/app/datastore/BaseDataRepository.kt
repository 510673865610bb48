/*
 * Wraps a Preferences DataStore in blocking getters and setters for string and double values, so
 * callers outside coroutines can use it; each call blocks its thread until the store answers.
 */
package app.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

open class BaseDataRepository(private val dataStore: DataStore<Preferences>) {
    // Any failure while reading is reported as a missing value
    fun getDouble(key: String?): Double? {
        return runBlocking {
            try {
                if (key == null) return@runBlocking null
                // Only the first value emitted by the flow is read.
                dataStore.getDoubleIO(key).first()
            } catch (e: Exception) {
                null
            }
        }
    }

    fun getLong(key: String?, defaultValue: Long): Long {
        // toLong truncates toward zero, so 3.9 becomes 3; a missing or unreadable value gives
        // defaultValue.
        return getDouble(key)?.toLong() ?: defaultValue
    }

    fun getString(key: String?): String? {
        return runBlocking {
            try {
                if (key == null) return@runBlocking null
                dataStore.getStringIO(key).first()
            } catch (e: Exception) {
                null
            }
        }
    }

    fun getStringOrDefault(key: String?, default: String): String {
        return getString(key) ?: default
    }

    fun putDoubleTimeout(key: String?, value: Double?, timeout: Long) {
        runBlocking<Unit> {
            if (key == null || value == null) return@runBlocking
            // The timeout is in milliseconds. If it runs out, withTimeout throws, and unlike the
            // getters nothing here catches it. A null key or value skips the write silently.
            withTimeout(timeout) {
                dataStore.putDoubleIO(key, value)
            }
        }
    }

    fun putStringTimeout(key: String?, value: String?, timeout: Long) {
        runBlocking<Unit> {
            if (key == null || value == null) return@runBlocking
            withTimeout(timeout) {
                dataStore.putStringIO(key, value)
            }
        }
    }
}
