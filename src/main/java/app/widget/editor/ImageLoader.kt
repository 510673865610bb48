/*
 * Loads bitmaps away from the main thread and keeps the transformed results in an LRU cache that
 * is measured in bytes. enqueue checks the cache on Main, calls onStart only on a miss, then runs
 * loader followed by transformer on IO. It caches the transformed bitmap and delivers the result
 * to callback back on Main.
 */
package app.widget.editor

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageLoader<KeyType>(size: Int){

    companion object

    private class BitmapLruCache(maxSize: Int) : LruCache<Any, Bitmap>(maxSize) {
        /**
         * size is therefore a byte budget. For example, 8,388,608 holds two 1000x1000 ARGB_8888
         * bitmaps of 4,000,000 bytes each.
         */
        override fun sizeOf(key: Any, value: Bitmap): Int {
            // Entries are measured in bytes
            return value.byteCount
        }
    }

    private val cache by lazy { BitmapLruCache(size) }

    suspend fun enqueue(
        key: KeyType,
        onStart: () -> Unit,
        loader: (KeyType) -> Bitmap?,
        transformer: (Bitmap) -> Bitmap?,
        callback: (KeyType, Bitmap?) -> Unit
    ) {
        withContext(CoroutineName("ImageLoader($key)") + Dispatchers.Main) {
            val bit: Bitmap? = cache[key]
            if (bit != null) {
                callback(key, bit)
                return@withContext
            }

            onStart()

            val (_key, bitmap) = withContext(Dispatchers.IO) {
                Pair(
                    key,
                    loader(key)?.let { transformer(it)?.apply { cache.put(key, this) } })
            }

            callback(_key, bitmap)
        }
    }

    /**
     * Adds a bitmap directly and returns whatever was previously cached under the key.
     */
    fun put2(key: KeyType & Any, bitmap: Bitmap): Bitmap? = cache.put(key, bitmap)
}
