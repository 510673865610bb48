package plugin

/**
 * A video played under a wallpaper render; force acts even when the state already matches.
 */
interface RenderPlugin {
    fun start(force: Boolean = false)

    fun resume(force: Boolean = false)

    fun pause(force: Boolean = false)

    fun stop(force: Boolean = false)
}
