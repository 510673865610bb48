package app.config

import android.content.Context

/**
 * Fetches a config once (fetch) and again whenever its source says it changed (listen). start does
 * both; stop has nothing to undo unless the fetcher holds a registration.
 */
interface ConfigFetcher<out T> {
    fun fetch(context: Context, callback: FetchCallback<T>?)

    fun listen(context: Context, callback: FetchCallback<T>?)

    fun start(context: Context, callback: FetchCallback<T>?) {
        fetch(context, callback)
        listen(context, callback)
    }

    fun stop(context: Context, callback: FetchCallback<T>?) {
    }
}
