/*
 * Singleton ReportDelegate that passes each report to an optional inner reporter only when that
 * reporter is set and enabled, and logs every call at debug level whether or not it was passed on.
 * Until reporter is assigned, isEnable returns false and reports are only logged.
 */
package com.oplus.apm.report

import androidx.annotation.Keep
import app.events.Logger2
import memory.MemoryStat
import report.ReportDelegate

@Keep
class ReportMgr private constructor() : ReportDelegate {
    companion object {

        const val TAG = "ReportMgr"

        @JvmStatic
        val instance: ReportMgr
            get() = InstanceHolder.instance
    }

    private object InstanceHolder {
        val instance = ReportMgr()
    }

    /**
     * Null until assigned; every forwarding method checks both null and isEnable before
     * delegating.
     */
    var reporter: ReportDelegate? = null

    override fun isEnable(): Boolean {
        return reporter?.isEnable() ?: false
    }

    override fun reportMemoryException(tag: String, old: MemoryStat, current: MemoryStat) {
        if (reporter != null && reporter!!.isEnable()) {
            reporter!!.reportMemoryException(tag, old, current)
        }

        // Logs even when nothing was forwarded, so the log shows the attempt rather than a
        // delivery.
        Logger2.debug(TAG, "do reportMemoryException $tag ")
    }


    override fun report(name: String, event: MutableMap<String, String?>?) {
        if (reporter != null && reporter!!.isEnable()) {
            reporter!!.report(name, event)
        }

        // The event map is logged through its string form, so its keys and values appear in the
        // debug log.
        Logger2.debug(TAG, "do report $name $event")
    }

    override fun reportException(e: Throwable) {
        if (reporter != null && reporter!!.isEnable()) {
            reporter!!.reportException(e)
        }
        Logger2.debug(TAG, "do reportException $e")
    }

    override fun reportTime(tag: String, time: Long) {
        if (reporter != null && reporter!!.isEnable()) {
            reporter!!.reportTime(tag, time)
        }
        Logger2.debug(TAG, "do reportTime $tag $time")
    }


}
