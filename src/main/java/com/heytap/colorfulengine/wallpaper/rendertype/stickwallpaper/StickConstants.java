/*
 * Defines string constants for the stick wallpaper. COMMAND_ values name commands, while VAR_ and
 * VAL_ values name variable keys. All members are static. INSTANCE is the only object created,
 * because the constructor is private.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper;

public final class StickConstants {

    public static final StickConstants INSTANCE = new StickConstants();

    /**
     * Command values must stay distinct from one another. Two commands sharing a string could not
     * be told apart by value.
     */
    public static final String COMMAND_START_RAIN = "startRain";

    public static final String COMMAND_STOP_RAIN = "stopRain";

    public static final String COMMAND_UPDATE_BACKGROUND = "updateBackground";

    public static final String COMMAND_PLAY_ENTER_ANIM = "playEnterAnim";

    public static final String COMMAND_PLAY_BACK_SECTION_ENTER_ANIM = "playBackSectionEnterAnim";

    public static final String COMMAND_PLAY_FRONT_SECTION_ENTER_ANIM = "playFrontSectionEnterAnim";

    // 播放局部动效
    public static final String COMMAND_PLAY_CURRENT_STATE_ANIM = "playCurrentStateAnim";

    public static final String COMMAND_CLICK_RESUME = "clickResume";

    public static final String COMMAND_CLICK = "click";

    /**
     * Its value "playCurrentStateAnimLastFrame" differs from
     * VAL_CURRENT_STATE_ANIM_LAST_FRAME_PROGRESS, so the command name and the variable key are
     * separate strings despite the similar names.
     */
    public static final String COMMAND_PLAY_CURRENT_STATE_ANIM_LAST_FRAME_PROGRESS = "playCurrentStateAnimLastFrame";

    /**
     * 背景视频
     */
    public static final String VAR_BACKGROUND = "background";

    /**
     * 视频重复播放的次数
     */
    public static final String VAR_REPEAT_COUNT = "repeatCount";

    /**
     * 是否应该重复播放视频
     */
    public static final String VAR_SHOULD_REPLAY = "shouldReplay";

    /**
     * 视频播放起始帧的索引
     */
    public static final String VAR_START_FRAME_INDEX = "startFrameIndex";

    /**
     * 视频播放结束帧的索引
     */
    public static final String VAR_STOP_FRAME_INDEX = "stopFrameIndex";

    /**
     * 视频播放速度
     */
    public static final String VAR_SPEED = "speed";

    /**
     * 屏幕最终显示的视频
     */
    public static final String VAR_FINAL_VIDEO = "finalVideo";

    /**
     * 是否正在充电
     */
    public static final String VAR_IS_BATTERY_CHARGING = "is_battery_charging";

    /**
     * 是否为非等比播放的场景
     */
    public static final String VAL_NON_SCALABLE = "is_non_scalable";

    /**
     * 局部动效最后一帧的进度
     */
    public static final String VAL_CURRENT_STATE_ANIM_LAST_FRAME_PROGRESS = "currentStateAnimLastFrame";

    /**
     * Private, so INSTANCE above remains the only instance.
     */
    private StickConstants() {

    }

}
