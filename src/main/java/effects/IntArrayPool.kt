/*
 * Recycles one-element IntArrays. acquire takes a pooled array or allocates one, then overwrites
 * its element with -1 or 0. release returns an array to the pool.
 */
package effects

import java.util.ArrayDeque
import java.util.Queue

/**
 * 线程安全的单元素 IntArray 池，用于在 GL 操作中复用单元素数组（名字、索引等），
 * 可直接作为 GL 接口入参。
 */
object IntArrayPool {
    private const val maxSize = 1024
    private val pool: Queue<IntArray> = ArrayDeque()

    @JvmStatic
    @Synchronized
    fun acquireNegative(): IntArray {
        val array = if (pool.isEmpty()) IntArray(1) else pool.remove()
        array[0] = -1;
        return array
    }

    @JvmStatic
    @Synchronized
    fun acquireZero(): IntArray {
        val array = if (pool.isEmpty()) IntArray(1) else pool.remove()
        array[0] = 0;
        return array
    }


    @JvmStatic
    @Synchronized
    fun release(ids: IntArray?) {
        ids ?: return
        // Arrays of any other size, and anything beyond 1024 pooled entries, are simply dropped.
        if (ids.size != 1) return
        if (pool.size >= maxSize) {
            // Drop rather than keep a giant pool
            return
        }
        pool.offer(ids)
    }
}
