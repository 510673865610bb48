/*
 * Bundles the inputs for one clock-frame render setup (asset paths, colors, frame rate, matrix
 * parameters, and portrait and landscape layout numbers) into one object compared by value. equals
 * walks all forty constructor fields in declaration order and returns at the first mismatch,
 * hashCode folds the same forty fields into one Int, and toString prints each of them, so two
 * configs built from equal inputs compare equal and hash alike. Many layout fields and
 * enableMatrixAnim and isSmallScreen are var, so changing one after a config is stored as a hash
 * key leaves it under a stale hash.
 */
package app.clockframe.render

import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import com.heytap.colorfulengine.wallpaper.clockframe.render.model.ClockFrameRetrieverData
import coe.CoeOptions

/**
 * The class is final by default, so the is-check in equals needs no class comparison for
 * subclasses. The nullable strings default to "" rather than null, so omitting one and passing
 * null give configs that are not equal.
 */
class ClockFrameRenderConfig(
    val flag: Int,
    val description: String,
    val coeOptions: CoeOptions,
    val cozPath: String,
    val coeRenderFps: Int,
    val originWallpaper: String,
    val videoPath: String? = "",
    val coverPath: String? = "",
    val retrieverData: ClockFrameRetrieverData,
    val startColor: String? = "",
    val endColor: String? = "",
    val zipUri: String? = "",
    val isVideo: Boolean = false,
    val hasComponent: Boolean = false,
    // Matrix animation parameters
    var enableMatrixAnim: Boolean = false,
    val lockMatrixParam: WallpaperMatrixParam? = null,
    val desktopMatrixParam: WallpaperMatrixParam? = null,
    val landLockMatrixParam: WallpaperMatrixParam? = null,
    val landDesktopMatrixParam: WallpaperMatrixParam? = null,
    var compOffset: Float = 0f,
    var backgroundCompOffset: Float = 0f,
    var numberSpace: Float = 0f,
    var numberHeight: Float = 0f,
    var numberWidth: Float = 0f,
    var numberTop: Float = 0f,
    var numberScaleMax: Float = 0f,
    var numberFactorMax: Float = 0f,
    var numberAodContentHeight: Float = 0f,
    var landCompOffset: Float = 0f,
    var landBackgroundCompOffset: Float = 0f,
    var landNumberSpace: Float = 0f,
    var landNumberHeight: Float = 0f,
    var landNumberWidth: Float = 0f,
    var landNumberTop: Float = 0f,
    var landNumberScaleMax: Float = 0f,
    var landNumberFactorMax: Float = 0f,
    var landNumberAodContentHeight: Float = 0f,
    val isFoldDevice: Boolean = false,
    var isSmallScreen: Boolean = true,
    val isLandScreen: Boolean = false,
){
    // Any field added to the constructor must be added here, in hashCode and in toString together,
    // or equal configs could hash differently or differences could go unnoticed.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and every other type before any field is read, so the casts below are smart
        // casts.
        if (other !is ClockFrameRenderConfig) return false

        if (flag != other.flag) return false
        if (description != other.description) return false
        // coeOptions and retrieverData are compared with their own equals, so this result is only
        // as fine-grained as those types make it.
        if (coeOptions != other.coeOptions) return false
        if (cozPath != other.cozPath) return false
        if (coeRenderFps != other.coeRenderFps) return false
        if (originWallpaper != other.originWallpaper) return false
        // Nullable strings compare with ==, which treats two nulls as equal and null against "" as
        // different.
        if (videoPath != other.videoPath) return false
        if (coverPath != other.coverPath) return false
        if (retrieverData != other.retrieverData) return false
        if (startColor != other.startColor) return false
        if (endColor != other.endColor) return false
        if (zipUri != other.zipUri) return false
        if (isVideo != other.isVideo) return false
        if (hasComponent != other.hasComponent) return false
        if (enableMatrixAnim != other.enableMatrixAnim) return false
        if (lockMatrixParam != other.lockMatrixParam) return false
        if (desktopMatrixParam != other.desktopMatrixParam) return false
        if (landLockMatrixParam != other.landLockMatrixParam) return false
        if (landDesktopMatrixParam != other.landDesktopMatrixParam) return false
        // Floats are compared with compareTo rather than ==, so NaN equals NaN and 0f differs from
        // -0f, which matches how Float.hashCode treats those values below.
        if (compOffset.compareTo(other.compOffset) != 0) return false
        if (backgroundCompOffset.compareTo(other.backgroundCompOffset) != 0) return false
        if (numberSpace.compareTo(other.numberSpace) != 0) return false
        if (numberHeight.compareTo(other.numberHeight) != 0) return false
        if (numberWidth.compareTo(other.numberWidth) != 0) return false
        if (numberTop.compareTo(other.numberTop) != 0) return false
        if (numberScaleMax.compareTo(other.numberScaleMax) != 0) return false
        if (numberFactorMax.compareTo(other.numberFactorMax) != 0) return false
        if (numberAodContentHeight.compareTo(other.numberAodContentHeight) != 0) return false
        if (landCompOffset.compareTo(other.landCompOffset) != 0) return false
        if (landBackgroundCompOffset.compareTo(other.landBackgroundCompOffset) != 0) return false
        if (landNumberSpace.compareTo(other.landNumberSpace) != 0) return false
        if (landNumberHeight.compareTo(other.landNumberHeight) != 0) return false
        if (landNumberWidth.compareTo(other.landNumberWidth) != 0) return false
        if (landNumberTop.compareTo(other.landNumberTop) != 0) return false
        if (landNumberScaleMax.compareTo(other.landNumberScaleMax) != 0) return false
        if (landNumberFactorMax.compareTo(other.landNumberFactorMax) != 0) return false
        if (landNumberAodContentHeight.compareTo(other.landNumberAodContentHeight) != 0) return false
        // Every one of the three device flags must match too, so the same assets on a fold or
        // landscape screen give a config that is not equal.
        if (isFoldDevice != other.isFoldDevice) return false
        if (isSmallScreen != other.isSmallScreen) return false
        if (isLandScreen != other.isLandScreen) return false

        return true
    }

    // Uses the multiply-by-31 scheme over the same fields as equals, with Int overflow wrapping
    // silently. For example, flag = 5 with an empty description gives 5, then 31 * 5 + 0 = 155.
    override fun hashCode(): Int {
        var result = flag
        result = 31 * result + description.hashCode()
        result = 31 * result + coeOptions.hashCode()
        result = 31 * result + cozPath.hashCode()
        // coeRenderFps is already an Int, so it is added as is with no hashCode call.
        result = 31 * result + coeRenderFps
        result = 31 * result + originWallpaper.hashCode()
        // A null string adds 0, and "" also hashes to 0, so null and "" collide here even though
        // equals tells them apart, which the contract allows.
        result = 31 * result + (videoPath?.hashCode() ?: 0)
        result = 31 * result + (coverPath?.hashCode() ?: 0)
        result = 31 * result + retrieverData.hashCode()
        result = 31 * result + (startColor?.hashCode() ?: 0)
        result = 31 * result + (endColor?.hashCode() ?: 0)
        result = 31 * result + (zipUri?.hashCode() ?: 0)
        // Booleans contribute 1 or 0
        result = 31 * result + (if (isVideo) 1 else 0)
        result = 31 * result + (if (hasComponent) 1 else 0)
        result = 31 * result + (if (enableMatrixAnim) 1 else 0)
        // Absent matrix parameters add 0, the same as a parameter whose own hashCode is 0.
        result = 31 * result + (lockMatrixParam?.hashCode() ?: 0)
        result = 31 * result + (desktopMatrixParam?.hashCode() ?: 0)
        result = 31 * result + (landLockMatrixParam?.hashCode() ?: 0)
        result = 31 * result + (landDesktopMatrixParam?.hashCode() ?: 0)
        // Float.hashCode uses the float's bit pattern, so 0f and -0f hash differently, in step
        // with the compareTo checks in equals.
        result = 31 * result + compOffset.hashCode()
        result = 31 * result + backgroundCompOffset.hashCode()
        result = 31 * result + numberSpace.hashCode()
        result = 31 * result + numberHeight.hashCode()
        result = 31 * result + numberWidth.hashCode()
        result = 31 * result + numberTop.hashCode()
        result = 31 * result + numberScaleMax.hashCode()
        result = 31 * result + numberFactorMax.hashCode()
        result = 31 * result + numberAodContentHeight.hashCode()
        result = 31 * result + landCompOffset.hashCode()
        result = 31 * result + landBackgroundCompOffset.hashCode()
        result = 31 * result + landNumberSpace.hashCode()
        result = 31 * result + landNumberHeight.hashCode()
        result = 31 * result + landNumberWidth.hashCode()
        result = 31 * result + landNumberTop.hashCode()
        result = 31 * result + landNumberScaleMax.hashCode()
        result = 31 * result + landNumberFactorMax.hashCode()
        result = 31 * result + landNumberAodContentHeight.hashCode()
        result = 31 * result + (if (isFoldDevice) 1 else 0)
        // isSmallScreen defaults to true, so a default config gets 1 here rather than 0.
        result = 31 * result + (if (isSmallScreen) 1 else 0)
        result = 31 * result + (if (isLandScreen) 1 else 0)
        // The result depends on field order, so swapping two equal-typed fields with different
        // values usually changes it.
        return result
    }

    // Prints every field in declaration order, with nested objects shown through their own
    // toString and null strings shown as "null".
    override fun toString(): String {
        // One long template keeps each field name next to its value. A field left out here still
        // takes part in equality, just without showing up in logs.
        return "ClockFrameRenderConfig(flag=$flag, description=$description, coeOptions=$coeOptions, cozPath=$cozPath, coeRenderFps=$coeRenderFps, originWallpaper=$originWallpaper, videoPath=$videoPath, coverPath=$coverPath, retrieverData=$retrieverData, startColor=$startColor, endColor=$endColor, zipUri=$zipUri, isVideo=$isVideo, hasComponent=$hasComponent, enableMatrixAnim=$enableMatrixAnim, lockMatrixParam=$lockMatrixParam, desktopMatrixParam=$desktopMatrixParam, landLockMatrixParam=$landLockMatrixParam, landDesktopMatrixParam=$landDesktopMatrixParam, compOffset=$compOffset, backgroundCompOffset=$backgroundCompOffset, numberSpace=$numberSpace, numberHeight=$numberHeight, numberWidth=$numberWidth, numberTop=$numberTop, numberScaleMax=$numberScaleMax, numberFactorMax=$numberFactorMax, numberAodContentHeight=$numberAodContentHeight, landCompOffset=$landCompOffset, landBackgroundCompOffset=$landBackgroundCompOffset, landNumberSpace=$landNumberSpace, landNumberHeight=$landNumberHeight, landNumberWidth=$landNumberWidth, landNumberTop=$landNumberTop, landNumberScaleMax=$landNumberScaleMax, landNumberFactorMax=$landNumberFactorMax, landNumberAodContentHeight=$landNumberAodContentHeight, isFoldDevice=$isFoldDevice, isSmallScreen=$isSmallScreen, isLandScreen=$isLandScreen)"
    }
}
