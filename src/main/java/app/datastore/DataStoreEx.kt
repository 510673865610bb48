/*
 * Extension functions that store double and string entries in a Preferences DataStore, either in
 * bulk from an ExtraData or one key at a time. Reads return a Flow that emits null while a key is
 * absent. Writes suspend until the edit is saved.
 */
package app.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * desc: 把数据写到DataStore里面
 */
suspend fun DataStore<Preferences>.commit(data: ExtraData) = this.edit { wrapper ->
    data.doubleData.forEach { wrapper[doublePreferencesKey(it.key)] = it.value }
    // Both loops run inside one edit, so every entry of data is saved together in a single
    // transaction.
    data.stringData.forEach { wrapper[stringPreferencesKey(it.key)] = it.value }
}

/**
 * Blocks the calling thread until all entries are removed. If that takes longer than timeout
 * milliseconds, withTimeout throws TimeoutCancellationException out of runBlocking.
 */
fun DataStore<Preferences>.clear(timeout: Long = 500L) = runBlocking {
    withTimeout(timeout) { this@clear.edit { it.clear() } }
}

/**
 * The returned flow emits again on every change to the store, not only when this key changes.
 */
fun DataStore<Preferences>.getDoubleIO(key: String) = this.data.map { it[doublePreferencesKey(key)] }
fun DataStore<Preferences>.getStringIO(key: String) = this.data.map { it[stringPreferencesKey(key)] }

suspend fun DataStore<Preferences>.putDoubleIO(key: String, item: Double) = this.edit { it[doublePreferencesKey(key)] = item }
suspend fun DataStore<Preferences>.putStringIO(key: String, item: String) = this.edit { it[stringPreferencesKey(key)] = item }
