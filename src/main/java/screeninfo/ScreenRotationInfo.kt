package screeninfo

/**
 * Represents the screen rotation information.
 */
data class ScreenRotationInfo(
    val screenWidth: Int = 0,
    val screenHeight: Int = 0,
    val screenDensity: Int = 0,
    val isLandScreen: Boolean = false,
    val isKeyguardLocked: Boolean = false
)
