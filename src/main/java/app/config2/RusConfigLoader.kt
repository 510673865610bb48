/*
 * Fetches RusConfig objects through a fetcher and pushes their sections into the memory tracker,
 * the error reporter and the time tracker. On init, the config cached in prefs is replayed first,
 * and only then are stop() and start() called. A fetched config is applied only if its version is
 * higher than the stored one. After it is applied, its version and raw JSON are saved, so they
 * become the baseline and the replay source for the next init.
 */
package app.config2

import android.content.Context
import app.config.ConfigFetcher
import app.config.ContextLoader
import app.error.ErrorTracker
import app.events.PrefsStore
import memory.MemTracker
import com.oplus.apm.config.impl.RusFetcher
import com.oplus.apm.method.TimeTracker

class RusConfigLoader(context: Context, configName: String, private val mDebuggable: Boolean) : ContextLoader<RusConfig>(context) {
    private val mConfigName: String = configName

    override fun createLoader(): ConfigFetcher<RusConfig?> {
        return RusFetcher(mConfigName, mDebuggable)
    }

    /**
     * Replays the cached config before stop() and start() run, so the trackers get the last known
     * settings before any newly fetched ones.
     */
    override fun initLoader() {
        super.initLoader()
        loadConfigFromPrefs()
        stop()
        start()
    }

    /**
     * Only a strictly higher version applies. With 3 stored, an incoming 3 is ignored and a 4 is
     * applied and saved. With nothing stored, a version of 0 or a missing version never applies.
     */
    override fun applyIfNewer(config: RusConfig?) {
        if (config == null) {
            return
        }
        val lastVersion = PrefsStore.getInt(getAppContext(), VERSION_CODE, 0)
        if (config.version > lastVersion) {
            applyConfig(config)
            PrefsStore.putInt(getAppContext(), VERSION_CODE, config.version)
            PrefsStore.putString(getAppContext(), CONFIG_JSON, config.jsonStr)
        }
    }

    /**
     * Each section is pushed only if non-null. After a successful parse all three are set; a parse
     * that failed early leaves them null.
     */
    private fun applyConfig(config: RusConfig) {
        val memConfig = config.memConfig
        if (memConfig != null) {
            MemTracker.instance.setConfig(memConfig)
        }
        val errConfig = config.errConfig
        if (errConfig != null) {
            ErrorTracker.getReporter().report(errConfig)
        }
        val timeConfig = config.timeConfig
        if (timeConfig != null) {
            TimeTracker.instance.config = timeConfig
        }
    }

    private fun loadConfigFromPrefs() {
        // An empty string means nothing is cached. The replay neither checks nor updates the
        // stored version.
        val jsonStr = PrefsStore.getString(getAppContext(), CONFIG_JSON, "")
        if (jsonStr != null) {
            try {
                if (jsonStr.isNotEmpty()) {
                    val config: RusConfig = RusConfig.parse(jsonStr)
                    applyConfig(config)
                }
            } catch (e: Throwable) {
                // a cached config that cannot be applied is skipped
            }
        }
    }

    companion object {
        private const val CONFIG_JSON = "config_json"
        private const val VERSION_CODE = "config_version"
    }
}
