/*
 * Base for config loaders: a subclass supplies a ConfigFetcher through createLoader, initLoader
 * must run before start or stop do anything, and each fetched result goes to applyIfNewer.
 */
package app.config

import android.content.Context

abstract class ContextLoader<T>(ctx: Context) : FetchCallback<T?>{
    private val appContext = ctx.applicationContext ?: ctx

    protected fun getAppContext(): Context = appContext
    private var loader: ConfigFetcher<T?>? = null
    fun start() {
        loader?.start(appContext, this)
    }

    open fun initLoader() {
        loader = createLoader()
    }

    fun stop() {
        loader?.stop(appContext, this)
    }

    abstract fun createLoader(): ConfigFetcher<T?>

    abstract fun applyIfNewer(config: T?)

    override fun onResult(result: T?) = applyIfNewer(result)
}
