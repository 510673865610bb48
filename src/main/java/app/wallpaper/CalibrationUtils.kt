/*
 * Maps wallpaper type flags between variants. calibrateFlag swaps a flag missing from the
 * supported list for a related one and records the pair in WallpaperTrigger. resolveFlag turns
 * base flags 1 to 3 into large- or small-screen flags and looks up other flags in
 * WallpaperTypeRegistry.
 */
package app.wallpaper

import app.common.LogUtils
import app.wallpaper2.WallpaperTrigger

import java.util.ArrayList

object CalibrationUtils {
    @JvmStatic
    fun calibrateFlag(
        flag: Int,
        isLocalOrLocalImage: Boolean,
        flagsArray: ArrayList<Int>
    ): Int {
        // An empty list returns the flag unchanged and records no mapping.
        if (flagsArray.isEmpty()) {
            LogUtils.warn("ColorfulWallpaperService", "getCalibration: flagsArray is empty, use $flag instead")
            return flag // 如果列表为空，默认返回原标记
        }

        // 根据 isLocal 的值来校正标记
        val calibratedFlag = if (!flagsArray.contains(flag)) {
            // Local: 2 or 17 become 19, and 19 falls back to 17, then 2; 33 or 34 become 35, and
            // 35 falls back to 33, then 34. E.g. flag 2 with list [19, 33] gives 19; the result is
            // not checked against the list again.
            val mappedFlag = if (isLocalOrLocalImage) {
                when (flag) {
                    2, 17 -> 19
                    19 -> {
                        when {
                            flagsArray.contains(17) -> 17
                            flagsArray.contains(2) -> 2
                            else -> flag
                        }
                    }
                    33, 34 -> 35
                    35 -> {
                        when {
                            flagsArray.contains(33) -> 33
                            flagsArray.contains(34) -> 34
                            else -> flag
                        }
                    }
                    else -> flag
                }
            } else {
                // Otherwise 1 or 2 become 3, and 3 falls back to 1, then 2; e.g. flag 3 with list
                // [2] gives 2.
                when (flag) {
                    1, 2 -> 3
                    3 -> {
                        when {
                            flagsArray.contains(1) -> 1
                            flagsArray.contains(2) -> 2
                            else -> flag
                        }
                    }
                    else -> flag
                }
            }

            LogUtils.warn("ColorfulWallpaperService", "getCalibration: flagsArray:$flagsArray not contains $flag, use $mappedFlag instead")
            mappedFlag
        } else {
            flag // 如果列表包含原标记，则直接返回
        }
        // The pair is recorded as (calibrated, original) even when the flag was already supported.
        WallpaperTrigger.putWallpaperTypeMapping(calibratedFlag,flag)
        return calibratedFlag
    }

    /**
     * Resolves the flag based on the screen type (LargeScreen or other).
     *
     * 1、2、3 分别映射到对应的大屏或小屏标志；其他标志从 WallpaperTypeRegistry 中获取映射，
     * 仅当映射的屏幕类型一致时才使用映射值。
     *
     * @param flag The original flag to resolve.
     * @param isLargeScreen Indicates whether the device is a large screen.
     * @return The resolved flag, or the original flag if resolution fails.
     */
    @JvmStatic
    fun resolveFlag(flag: Int, isLargeScreen: Boolean): Int {
        return when (flag) {
            1 -> {
                if (isLargeScreen) {
                    33
                } else {
                    17
                }
            }
            2 -> {
                if (isLargeScreen) {
                    34
                } else {
                    18
                }
            }
            3 -> {
                if (isLargeScreen) {
                    35
                } else {
                    19
                }
            }
            else -> {
                // 如果 flag 不是常量值，从 WallpaperTypeRegistry 中获取映射
                val mapping = WallpaperTypeRegistry.typeMap[flag]
                // The registry entry's first value is the screen type and its second the target
                // flag; a screen-type mismatch keeps the original flag.
                if (mapping != null && mapping.first == isLargeScreen) {
                    mapping.second  // 使用映射值
                } else {
                    flag  // 默认使用原始的 flag
                }
            }
        }
    }

}
