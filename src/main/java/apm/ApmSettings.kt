package apm

import android.content.Context
import app.config.ContextLoader
import app.events.EventSink
import app.events.Logger2
import com.oplus.apm.report.ReportMgr
import report.ReportDelegate

/**
 * Sets up the performance monitor once per process: the context its trackers check their configs
 * against, the loader that fetches those configs, where its log lines go and where its reports go.
 */
class ApmSettings private constructor() {
    private lateinit var context: Context
    private var configLoader: ContextLoader<*>? = null

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun getContext(): Context = context

    fun getVersionName(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * The loader starts at once: it applies its cached config, then fetches and listens for updates.
     */
    fun setConfigLoader(loader: ContextLoader<*>) {
        configLoader?.stop()
        configLoader = loader
        loader.initLoader()
    }

    fun getConfigLoader(): ContextLoader<*>? = configLoader

    fun setEventSink(sink: EventSink) {
        Logger2.delegate = sink
    }

    fun setReportDelegate(delegate: ReportDelegate) {
        ReportMgr.instance.reporter = delegate
    }

    companion object {
        @JvmStatic
        val instance: ApmSettings by lazy { ApmSettings() }
    }
}
