package callback

/**
 * What a UI-engine wallpaper (unified, oneshot) hears back from the manager that loads the engine.
 */
interface WallpaperCallback {
    fun onLoadUIEngineError(code: Int, errorMsg: String)
}
