package memory

import android.os.Debug

/**
 * The process's memory at one moment, in KB: Java heap in use, native heap allocated, total PSS.
 */
data class MemoryStat(val javaHeapKb: Long, val nativeHeapKb: Long, val totalPssKb: Long) {
    companion object {
        @JvmStatic
        fun capture(): MemoryStat {
            val runtime = Runtime.getRuntime()
            return MemoryStat(
                (runtime.totalMemory() - runtime.freeMemory()) / 1024,
                Debug.getNativeHeapAllocatedSize() / 1024,
                Debug.getPss()
            )
        }
    }
}
