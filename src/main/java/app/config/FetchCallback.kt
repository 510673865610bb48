package app.config

/**
 * Receives a fetched config, or null when the fetch failed.
 */
interface FetchCallback<in T> {
    fun onResult(result: T?)
}
