package app.common

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.UserHandle
import android.util.DisplayMetrics
import android.view.Display
import compat.ServiceBinderCompat

// Attempt to bind to a service using a provided ServiceConnection
fun Context.bindServiceCompat(
    service: Intent,
    serviceConnection: ServiceConnection,
    flags: Int,
    user: UserHandle
): Boolean {
    // Below API 30 no binding is attempted and false is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        LogUtils.debug(
            "ContextUtils",
            "Can't bind service because sdk is ${Build.VERSION.SDK_INT}"
        )  // Log the SDK version if the service binding cannot proceed
        return false
    }
    return ServiceBinderCompat.bind(
        this,
        service,
        serviceConnection,
        flags,
        user
    )
}

// Get the default DPI (dots per inch) based on the display size
fun Context.getDisplayDensityDpi(): Int {
    // Tablets and foldables keep the system densityDpi. Phones get a density at which the shorter
    // side spans 360 dp: 1080 px gives 1080 / 360 * 160 = 480.
    val displayMetrics: DisplayMetrics = this.resources.displayMetrics
    // Check if it's a foldable or tablet, return the actual density DPI
    return if (ScreenUtil.hasFoldDisplay(this.resources) || ScreenUtil.isTablet()) {
        displayMetrics.densityDpi
    } else {
        // If it's a regular phone, calculate DPI based on the screen width or height
        val minDpi = displayMetrics.widthPixels.coerceAtMost(displayMetrics.heightPixels)
        ((minDpi / 360f) * 160f).toInt()
    }
}

// Scale a dimension value based on the current density DPI
fun Context.scaleDimen(dimen: Float, densityDpi: Int): Float {
    // 160 dpi is the baseline, so 16 at 480 dpi gives 16 * 3 = 48.
    return dimen * (densityDpi / 160f)
}

// Function to get the default display of the device
fun ContextWrapper.getDefaultDisplay(): Display {
    val displayManager = this.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)

    // If the display is off
    if (display.state == Display.STATE_OFF) {
        // Attempt to find the secondary display if available
        val secondaryDisplay = findSecondaryDisplay()
        if (secondaryDisplay != null && secondaryDisplay.state != Display.STATE_OFF) {
            return secondaryDisplay
        }
    }
    return display
}

/**
 * Finds the secondary display (other than the default display).
 *
 * This function retrieves a list of all displays, including disabled ones, and returns the
 * one that is not the default display but shares the same name as the default
 * display.
 *
 * @return The secondary display, or null if no secondary display is found.
 */
private fun ContextWrapper.findSecondaryDisplay(): Display? {
    val displayManager = this.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val defaultDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY)

    // Disabled displays are included, so a returned display may be off; the caller checks its
    // state.
    val displays: Array<Display> = displayManager.getDisplays("android.hardware.display.category.ALL_INCLUDING_DISABLED")

    for (display in displays) {
        if (display.displayId != Display.DEFAULT_DISPLAY && display.name == defaultDisplay.name) {
            return display
        }
    }
    return null
}

/**
 * The helpers above as members, in the form their callers use: ContextUtils.x(context, ...).
 */
object ContextUtils {
    @JvmStatic
    fun bindServiceCompat(context: Context, service: Intent, connection: ServiceConnection, flags: Int, user: UserHandle): Boolean =
        context.bindServiceCompat(service, connection, flags, user)

    @JvmStatic
    fun getDisplayDensityDpi(context: Context): Int = context.getDisplayDensityDpi()

    @JvmStatic
    fun scaleDimen(context: Context, dimen: Float, densityDpi: Int): Float = context.scaleDimen(dimen, densityDpi)

    /**
     * Converts a dimension given for 160 dpi to pixels at the given density, as scaleDimen does.
     */
    @JvmStatic
    fun scaleDimen2Px(context: Context, dimen: Float, densityDpi: Int): Float = context.scaleDimen(dimen, densityDpi)

    @JvmStatic
    fun getDefaultDisplay(context: ContextWrapper): Display = context.getDefaultDisplay()

    /**
     * The display this context shows on: the default one, or the secondary while it is off.
     */
    @JvmStatic
    fun getDisplay(context: ContextWrapper): Display = context.getDefaultDisplay()
}
