package memory

import android.content.Context
import apm.ApmSettings
import app.config.BaseConfig
import app.events.Logger2
import com.oplus.apm.report.ReportMgr

/**
 * Tracks the memory a scene adds: startTrack takes a MemoryStat, endTrack another, and when the
 * shared config applies and the growth exceeds maxIncreaseMemory or the total exceeds
 * maxAllocMemory (MB, 0 = no limit), the pair goes to ReportMgr as a memory exception.
 */
class MemTracker {
    private var scene: String = ""
    private var before: MemoryStat? = null

    class MemoryConfig(
        minOsVersion: Int = 0,
        minAppVersion: Int = 0,
        model: String? = null,
        enable: Boolean = false,
        var maxAllocMemory: Int = 0,
        var maxIncreaseMemory: Int = 0
    ) : BaseConfig(minOsVersion, minAppVersion, model, enable)

    /**
     * The defaults leave enable false, so nothing is reported until a config is set.
     */
    private var config = MemoryConfig()

    fun setConfig(config: MemoryConfig) {
        this.config = config
    }

    fun startTrack(scene: String) {
        this.scene = scene
        before = MemoryStat.capture()
    }

    fun endTrack() {
        val start = before ?: return
        before = null
        val end = MemoryStat.capture()
        val shared = instance.config
        if (!shared.isApplicable(ApmSettings.instance.getContext(), "")) {
            return
        }
        val totalMb = (end.javaHeapKb + end.nativeHeapKb) / 1024
        val increaseMb = (end.javaHeapKb + end.nativeHeapKb - start.javaHeapKb - start.nativeHeapKb) / 1024
        if ((shared.maxIncreaseMemory > 0 && increaseMb > shared.maxIncreaseMemory)
            || (shared.maxAllocMemory > 0 && totalMb > shared.maxAllocMemory)) {
            Logger2.warn(TAG, "memory exception in $scene: $start -> $end")
            ReportMgr.instance.reportMemoryException(scene, start, end)
        }
    }

    companion object {
        private const val TAG = "MemTracker"

        @JvmStatic
        val instance: MemTracker by lazy { MemTracker() }

        fun buildReportParams(context: Context, before: MemoryStat, after: MemoryStat): MutableMap<String, String> {
            return hashMapOf(
                "pkg" to context.packageName,
                "javaHeapBefore" to before.javaHeapKb.toString(),
                "javaHeapAfter" to after.javaHeapKb.toString(),
                "nativeHeapBefore" to before.nativeHeapKb.toString(),
                "nativeHeapAfter" to after.nativeHeapKb.toString(),
                "pssBefore" to before.totalPssKb.toString(),
                "pssAfter" to after.totalPssKb.toString()
            )
        }
    }
}
