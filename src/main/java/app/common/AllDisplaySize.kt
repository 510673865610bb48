/*
 * Works out the pixel sizes of the device's main and secondary screen and caches them in four
 * mutable fields. initDisplaySizes reads the physical mode of at most the first two displays,
 * including disabled ones, and sorts each one into the main or secondary slot. The display id and
 * the folding-mode setting decide the slot. Afterwards the slots are swapped if needed so that the
 * main screen is the wider one.
 */
package app.common

import android.content.Context
import android.os.Build
import com.oplus.wrapper.hardware.display.DisplayManager

data class AllDisplaySize(
    var mainScreenWidth: Float = 0f,
    var mainScreenHeight: Float = 0f,
    var secondaryScreenWidth: Float = 0f,
    var secondaryScreenHeight: Float = 0f
) {
    companion object {
        private const val TAG = "AllDisplaySize"
    }

    fun initDisplaySizes(context: Context) {
        // TIRAMISU (API 33) and older are rejected, so on those versions every size stays 0.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            LogUtils.error(TAG, "init error: sdk <= 33")
            return
        }

        // Sizes are read once. Four positive values mean an earlier call succeeded, while any zero
        // makes the next call query the displays again.
        if (mainScreenWidth > 0f && mainScreenHeight > 0f && secondaryScreenWidth > 0f && secondaryScreenHeight > 0f) {
            return
        }

        val displayManager = context.getSystemService("display") as android.hardware.display.DisplayManager
        val displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED)
        for (i in 0 until minOf(2, displays.size)) {
            val display = displays[i]
            LogUtils.debug(TAG, "initDisplay: displayId = ${display.displayId}, display = (${display.mode.physicalWidth}, ${display.mode.physicalHeight})")

            // Check if it's the small screen
            val isSmallScreen = if (display.displayId == 0) {
                context.isLargeScreen() && !context.isFoldingModeOn()  // If device is large screen, check folding mode
            } else {
                context.isFoldingModeOn()  // If not display ID 0, check folding mode
            }

            // Display 0 is the small screen only when isLargeScreen() is true and folding mode is
            // off. Any other display is the small screen while folding mode is on.
            if (isSmallScreen) {
                // Set secondary screen dimensions
                secondaryScreenWidth = display.mode.physicalWidth.toFloat()
                secondaryScreenHeight = display.mode.physicalHeight.toFloat()
            } else {
                // Set main screen dimensions
                mainScreenWidth = display.mode.physicalWidth.toFloat()
                mainScreenHeight = display.mode.physicalHeight.toFloat()
            }
        }

        // Swap display dimensions if main screen is narrower than the secondary screen
        if (mainScreenWidth < secondaryScreenWidth) {
            // Example: a main width of 1080 and a secondary width of 2200 are swapped with their
            // heights, leaving main 2200 wide and secondary 1080 wide.
            val tempMainScreenWidth = mainScreenWidth
            val tempMainScreenHeight = mainScreenHeight
            mainScreenWidth = secondaryScreenWidth
            mainScreenHeight = secondaryScreenHeight
            secondaryScreenWidth = tempMainScreenWidth
            secondaryScreenHeight = tempMainScreenHeight

            LogUtils.warn(TAG, "mainScreenWidth < secondaryScreenWidth")
        }
    }
}
