package app.config

import android.content.Context

abstract class ContextLoader<T>(ctx: Context) : FetchCallback<T>{
    protected val appContext = ctx.applicationContext ?: ctx
    private var loader: ConfigFetcher<T>? = null
    /**
     * start and stop do nothing until initLoader has set the loader.
     */
    fun start() {
        loader?.start(appContext, this)
    }

    open fun initLoader() {
        loader = createLoader()
    }

    fun stop() {
        loader?.stop(appContext, this)
    }

    abstract fun createLoader(): ConfigFetcher<T>
}
