package app.editor.preview

import android.view.View

/** Whether a screen waits for images to load, and the view that shows it. */
interface LoadingController {
    fun isLoading(): Boolean

    fun setLoading(loading: Boolean)

    fun getLoadingProxy(): View
}
