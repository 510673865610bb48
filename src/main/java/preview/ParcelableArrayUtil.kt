package preview

import android.content.Intent
import android.os.Parcelable
import androidx.core.content.IntentCompat

/** Reads a Parcelable array extra as an array of its own type (empty when absent). */
object ParcelableArrayUtil {
    @Suppress("UNCHECKED_CAST")
    fun <T : Parcelable> getParcelableArray(intent: Intent, key: String, clazz: Class<T>): Array<T> {
        val items = IntentCompat.getParcelableArrayExtra(intent, key, clazz) ?: emptyArray()
        val typed = java.lang.reflect.Array.newInstance(clazz, items.size) as Array<T>
        items.forEachIndexed { index, item -> typed[index] = clazz.cast(item)!! }
        return typed
    }
}
