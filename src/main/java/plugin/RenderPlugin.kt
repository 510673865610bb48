package plugin

/**
 * A playable layer of a wallpaper view. force makes a call act even when the plugin's own state
 * says it is already there.
 */
interface RenderPlugin {
    fun start(force: Boolean = false)

    fun resume(force: Boolean = false)

    fun pause(force: Boolean = false)

    fun stop(force: Boolean = false)

    /**
     * Told when the device is unlocked; a plugin with nothing to do then keeps this default.
     */
    fun unlock() {}
}
