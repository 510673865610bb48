/*
 * Installs one process-wide uncaught-exception handler on the first report call and keeps the
 * latest config for it; later calls only swap the config. The handler reads the config when a
 * crash happens, so a newer config governs later crashes.
 */
package app.error

import app.config.BaseConfig
import apm.ApmSettings
import com.oplus.apm.report.ReportMgr

/**
 * Reports uncaught exceptions to ReportMgr while its config applies, then hands them on to the
 * handler that was installed before.
 */
class ErrorTracker private constructor() {

    class ErrorConfig(
        minOsVersion: Int = 0,
        minAppVersion: Int = 0,
        model: String? = null,
        enable: Boolean = false
    ) : BaseConfig(minOsVersion, minAppVersion, model, enable)

    private var config = ErrorConfig()
    private var installed = false

    fun report(config: ErrorConfig) {
        this.config = config
        // Stops the handler from being chained onto itself on repeated calls.
        if (installed) {
            return
        }
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (this.config.isApplicable(ApmSettings.instance.getContext(), "")) {
                ReportMgr.instance.reportException(e)
            }
            // Runs even when the config doesn't apply, so the usual crash handling still follows.
            previous?.uncaughtException(thread, e)
        }
    }

    companion object {
        private val instance by lazy { ErrorTracker() }

        @JvmStatic
        fun getReporter(): ErrorTracker = instance
    }
}
