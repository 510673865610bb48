/*
 * Gates method timing reports behind a configurable switch: the single lazily created instance
 * checks its TrackConfig against the app context and version name and, when that check passes,
 * forwards the timing to ReportMgr.
 */
package com.oplus.apm.method

import androidx.annotation.Keep
import app.config.BaseConfig
import app.events.Logger2
import com.oplus.apm.report.ReportMgr
import apm.ApmSettings

@Keep
class TimeTracker private constructor() {

    companion object {

        private const val TAG = "TimeTracker"

        @JvmStatic
        val instance: TimeTracker
            get() = InstanceHolder.instance
    }

    private object InstanceHolder {
        val instance = TimeTracker()
    }


    /**
     * Replaceable from outside; enableTrack reads it on every report, so a new config applies from
     * the next call on.
     */
    var config: TrackConfig = TrackConfig()

    class TrackConfig(
        minOsVersion: Int = 0,
        minAppVersion: Int = 0,
        model: String? = null,
        enable:Boolean = false
    ) : BaseConfig(minOsVersion, minAppVersion, model,enable)

    open fun enableTrack():Boolean {
        return config.isApplicable(ApmSettings.instance.getContext(),ApmSettings.instance.getVersionName())
    }

    /**
     * className is not used; only methodName and time reach ReportMgr.
     */
    fun report(className:String, methodName: String, time:Long) {
        if (!enableTrack()) {
            Logger2.debug(TAG ,"TimeTracker disable")
            return
        }

        ReportMgr.instance.reportTime(methodName,time)
    }
}
