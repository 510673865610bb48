/*
 * Mutable scene state: both scene ids default to -1, the screen starts on and visible, and every
 * other flag is off and every other number zero.
 */
package com.heytap.colorfulengine.lifecycle.model

import androidx.annotation.Keep

@Keep
data class SceneInfo(
        var prevSceneId: Int = -1,
        var sceneId: Int = -1,
        var enableAnim: Boolean = false,
        var aodHeight: Int = 0,
        var isPanoramicAod: Boolean = false,
        var isScreenOn: Boolean = true,
        var enableSceneInfoEvent: Boolean = false,
        var aodType: Int = 0,
        var isLock: Boolean = false,
        var lockClockBottomPos: Int = 0,
        var isVisible: Boolean = true,
)
