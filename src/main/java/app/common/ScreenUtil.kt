/*
 * Answers questions about the device's screens: real size, orientation, density, fold state and
 * device type, plus always-on-display settings read from and written to the system settings
 * tables. Sizes come from getRealScreenSize, which reads the default display and passes the point
 * through adjustScreenPoint. As a result, screenWidth, screenHeight, getOrientationType and
 * getOrderedScreenSize all see the shorter side in x on devices that are neither tablets nor
 * folded. Device type checks combine a framework resource, feature flags and the folding-mode
 * global setting. getScreenSize for dual screens instead reads the shared DEFAULT_SCREEN_CONFIG,
 * reinitialised from the context on each call.
 */
package app.common

import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.provider.Settings
import android.view.WindowManager
import com.garberex.appcompat.dialog.a_2
import com.oplus.content.OplusFeatureConfigManager
import com.oplus.wrapper.os.SystemProperties
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

object ScreenUtil {
    /**
     * One instance is shared by every dual-screen getScreenSize call, so its values are those of
     * the latest initDisplaySizes.
     */
    private val DEFAULT_SCREEN_CONFIG = AllDisplaySize()

    @JvmStatic
    fun isCompactWindowMode(context: Context): Boolean {
        val resources = context.resources
        // Compact window mode means a fold-capable device that is currently unfolded.
        return hasFoldDisplay(resources) && !ScreenUtil.isFolded(context)
    }

    @JvmStatic
    fun isSeparateSoftDevice(): Boolean {
        val model = SystemProperties.get("ro.separate.soft")
        // Only these two property values count; a property with any other value never matches.
        return "22001" == model || "22201" == model
    }

    @JvmStatic
    fun setAodWallpaperHeight(context: Context, height: Float) {
        // The height is truncated, not rounded, before being stored as text: 812.9 is written as
        // "812".
        val targetHeight =  height.toInt().toString()
        Settings.System.putString(
            context.contentResolver,
            "oplus_keyguardstyle_aod_wallpaper_content_height",
            targetHeight
        )
    }

    @JvmStatic
    fun getOrderedSize(width: Int, height: Int, context: Context? = null): Pair<Int, Int> {
        // Both sides must be positive; a zero or negative value throws IllegalArgumentException.
        require(!(width <= 0 || height <= 0)) { "Width and height must be positive values." }
        val separateSoft = isSeparateSoftDevice()
        // Without a context the device is treated as unfolded.
        val isFolded = context?.let { ScreenUtil.isFolded(it) } ?: false

        // Normally the pair is (shorter, longer), so 2400 by 1080 gives (1080, 2400). Only a
        // separate-soft device that is folded gets (longer, shorter), giving (2400, 1080).
        return if (separateSoft && isFolded)
            if (width >= height) Pair(width, height) else Pair(height, width)
        else
            if (width >= height) Pair(height, width) else Pair(width, height)
    }

    @JvmStatic
    fun isAodSwitchEnabled(context: Context): Boolean {
       return Settings.Secure.getInt(context.contentResolver, "Setting_AodSwitchEnable", 0) != 0
    }

    @JvmStatic
    private fun roundFloat(value: Float, scale: Int, roundingMode: RoundingMode): Float {
        // Locale.US keeps a dot as the decimal separator so toFloat can parse the text; for
        // example, 3.4444 with scale 3 formats as "3.444".
        val decimalFormat = NumberFormat.getNumberInstance(Locale.US).apply {
            maximumFractionDigits = scale
            setRoundingMode(roundingMode)
        }
        return decimalFormat.format(value.toDouble()).toFloat()
    }

    /**
     * 获取aod_state
     *
     */
    @JvmStatic
    fun getAodState(context: Context): Int{
        // With the switch off the result is 0, whatever state is stored.
        if(!ScreenUtil.isAodSwitchEnabled(context)){
            return 0
        }

        // Shifts the stored state up by one (0 to 1, 1 to 2, 2 to 3); an unknown value falls back
        // to 0, the same as the switch being off.
        return Settings.Secure.getInt(context.contentResolver, "Setting_AodState", 0).let { value ->
            when (value) {
                0 -> 1
                1 -> 2
                2 -> 3
                else -> 0
            }
        }
    }

    @JvmStatic
    fun getDensity(context: Context): Float {
        val isSmallScreen = isSmallScreen(context)
        val displayMetrics = context.resources.displayMetrics
        val configuration = context.resources.configuration
        // Small screens use a fixed 480 dpi; others read the lcd density property, defaulting to
        // the current configuration's densityDpi. Dividing by 160 gives the scale factor, so 480
        // gives 3.0.
        val curDensity = if (isSmallScreen) 480.0f else
            SystemProperties.get("ro.sf.lcd_density", configuration.densityDpi.toString()).toFloat()
        val defaultDensity = curDensity / 160
        LogUtils.debug(
            "ScreenUtil",
            "displayMetrics.widthPixels:" + displayMetrics.widthPixels +
                "displayMetrics.heightPixels:" + displayMetrics.heightPixels +
                " smallestScreenWidth:" +
                configuration.smallestScreenWidthDp +
                "[setDensity] curDensity: " + configuration.densityDpi +
                ", defaultDensity: " + defaultDensity
        )

        var targetDensity = defaultDensity
        LogUtils.debug(
            "ScreenUtil",
            "isSmallScreen:" + isSmallScreen +
                " targetDensity before:" + targetDensity +
                " defaultDensity:" + displayMetrics.density
        )

        // In portrait on a small screen the density is instead fitted so the width spans 360 dp:
        // 1080 px gives 3.0, and 1240 px gives 3.444 after rounding to three decimals.
        if (isSmallScreen && displayMetrics.widthPixels < displayMetrics.heightPixels) {
            val positionVal = displayMetrics.widthPixels * 1.0f / 360.0f
            targetDensity = roundFloat(positionVal, 3, RoundingMode.HALF_DOWN)
        }
        LogUtils.debug("ScreenUtil", "targetDensity after:$targetDensity")
        return targetDensity
    }

    @JvmStatic
    fun getOrderedScreenSize(context: Context): Pair<Int, Int> {
        return getOrderedSize(context.screenWidth, context.screenHeight, context)
    }

    @JvmStatic
    fun getClockBottomPosition(context: Context): Int {
        return Settings.System.getInt(context.contentResolver, "oplus_keyguardstyle_clock_bottom_position", 0)
    }

    @JvmStatic
    fun getFoldingMode(context: Context): Int {
        return Settings.Global.getInt(context.contentResolver, "oplus_system_folding_mode", -1)
    }

    @JvmStatic
    val Context?.screenHeight: Int
        get() = getRealScreenSize(this).y

    @JvmStatic
    fun getOrientation(context: Context): Int {
        return getOrientationType(context)
    }

    @JvmStatic
    fun getOrientationType(context: Context): Int {
        // Since the size passes through adjustScreenPoint, a device that is neither tablet nor
        // folded reports a width no larger than its height; equal sides give landscape.
        return if (context.screenWidth < context.screenHeight) {
            Configuration.ORIENTATION_PORTRAIT
        } else {
            Configuration.ORIENTATION_LANDSCAPE
        }
    }

    @JvmStatic
    fun getRawOrientation(context: Context): Int {
        // Any configuration orientation other than landscape, including undefined, is reported as
        // portrait.
        return when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Configuration.ORIENTATION_PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            else -> Configuration.ORIENTATION_PORTRAIT
        }
    }

    @JvmStatic
    fun getRealScreenSize(context: Context?): Point {
        val size = Point()
        // A null context, or a missing window manager, leaves the point at (0, 0).
        if (context != null) {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            wm?.defaultDisplay?.getRealSize(size)
            return adjustScreenPoint(context, size)
        }
        return size
    }

    @JvmStatic
    fun getScreenSize(context: Context, isDualScreen: Boolean, isAppScreen: Boolean): Point {
        if (isDualScreen) {
            val currentSize = DEFAULT_SCREEN_CONFIG
            // The shared instance is reinitialised before each read; isAppScreen picks the
            // secondary screen's dimensions, otherwise the main screen's.
            currentSize.initDisplaySizes(context)
            val screenSize = Point()
            if (isAppScreen) {
                screenSize.x = currentSize.secondaryScreenWidth.toInt()
                screenSize.y = currentSize.secondaryScreenHeight.toInt()
            } else {
                screenSize.x = currentSize.mainScreenWidth.toInt()
                screenSize.y = currentSize.mainScreenHeight.toInt()
            }

            // A non-positive dimension from the dual-screen sizes falls back to the real size of
            // the current display, and the fallback is logged as an error.
            if (screenSize.x <= 0 || screenSize.y <= 0) {
                screenSize.x = getRealScreenSize(context).x
                screenSize.y = getRealScreenSize(context).y
                LogUtils.error("ScreenUtil", "getScreenSize error, now x:" + screenSize.x + ", y:" + screenSize.y)
            }
            return screenSize
        } else {
            return getRealScreenSize(context)
        }
    }

    @JvmStatic
    @JvmName("screenWidthOf")
    fun getScreenWidth(context: Context): Int = context.screenWidth

    @JvmStatic
    @JvmName("screenHeightOf")
    fun getScreenHeight(context: Context): Int = context.screenHeight

    /**
     * True when the context shows on a display other than the main one (the cover screen).
     */
    @JvmStatic
    fun isSubDisplay(context: Context): Boolean =
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.displayId != 0

    /**
     * A fold phone needs fold support without being a tablet; this also excludes tablets for which
     * hasFoldDisplay is true through the lid resource.
     */
    @JvmStatic
    fun isFoldPhone(context: Context): Boolean = hasFoldDisplay(context.resources) && !isTablet()

    @JvmStatic
    val Context?.screenWidth: Int
        get() = getRealScreenSize(this).x

    @JvmStatic
    fun isFoldableLargeScreen(context: Context): Boolean {
        return a_2.b(context) && a_2.a(context)
    }

    @JvmStatic
    fun Context.isCouiTablet(): Boolean {
        return a_2.a(this)
    }

    @JvmStatic
    fun isCouiFoldedTablet(context: Context): Boolean {
        return a_2.b(context) && !a_2.a(context)
    }

    @JvmStatic
    fun hasFoldDisplay(resources: Resources): Boolean {
        // getIdentifier returns 0 when the framework has no such resource, which the check below
        // treats as not set.
        val foldDisplayId = resources.getIdentifier(
            "config_lidControlsDisplayFold",
            "bool",
            "android"
        )

        // The resource decides first; without it a tablet is never fold-capable, and other devices
        // fall back to the compact window mode feature flag.
        return if (foldDisplayId > 0 && resources.getBoolean(foldDisplayId)) {
            true
        } else if (isTablet()) {
            false
        } else {
            OplusFeatureConfigManager.getInstance().hasFeature(
                "oplus.software.windowmode.compact"
            )
        }
    }

    @JvmStatic
    fun isFolded(context: Context): Boolean {
        // Only mode 1 counts as folded, and an unset value defaults to 0 (unfolded);
        // getFoldingMode defaults to -1 instead, so it can tell an unset value apart.
        return Settings.Global.getInt(context.contentResolver, "oplus_system_folding_mode", 0) == 1
    }

    @JvmStatic
    fun isCouiFeatureEnabled(context: Context): Boolean {
        return a_2.c(context)
    }

    @JvmStatic
    fun isKeyguardLocked(context: Context): Boolean {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardLocked
    }


    @JvmStatic
    fun isLandscape(context: Context): Boolean {
        return getRawOrientation(context) == Configuration.ORIENTATION_LANDSCAPE
    }

    @JvmStatic
    fun isTablet(): Boolean {
        return OplusFeatureConfigManager.getInstance().hasFeature(
            "oplus.hardware.type.tablet")
    }

    @JvmStatic
    fun isAodAlwaysOn(context: Context): Boolean {
        // Reads the stored state directly without checking the AOD switch; a stored value of 2 is
        // what getAodState reports as 3.
        return Settings.Secure.getInt(context.contentResolver, "Setting_AodState", 0) == 2
    }

    @JvmStatic
    fun isScreenOff(context: Context): Boolean {
        // Checks display 0 only; a state of 1 is Display.STATE_OFF.
        return (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(0).state == 1
    }

    @JvmStatic
    fun isSmallScreen(context: Context): Boolean {
        // Tablet checks come first, so either tablet signal means not small; any other device
        // counts as small unless isCouiFoldedTablet holds.
        return when {
            context.isCouiTablet() -> false
            isTablet() -> false
            else -> !isCouiFoldedTablet(context)
        }
    }

    // On devices that are neither tablets nor folded, puts the shorter side into x
    fun adjustScreenPoint(context: Context, screenPoint: Point): Point {
        val x = screenPoint.x
        val y = screenPoint.y
        // The point is changed in place and also returned; tablets and folded devices keep their
        // axes as reported.
        if (!isTablet() && !isFolded(context) && y <= x) {
            screenPoint.x = y
            screenPoint.y = x
        } else {
            screenPoint.x = x
            screenPoint.y = y
        }
        return screenPoint
    }
}
