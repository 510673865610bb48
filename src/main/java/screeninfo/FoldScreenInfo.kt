package screeninfo

/**
 * Represents the fold screen information.
 */
data class FoldScreenInfo(
    val currentScene: Int = -1,
    val isFoldSmallScreen: Boolean = false,
    val isKeyguardLocked: Boolean = false
)
