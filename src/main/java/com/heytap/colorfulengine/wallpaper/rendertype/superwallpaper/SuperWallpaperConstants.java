/*
 * Holds key strings for the super wallpaper. The SP_ names carry the prefix used for preference
 * keys, and the rest name wallpaper images, matrices, photo frames and scale values. Many keys
 * come in pairs whose second variant ends in 2, such as SP_COVER_PATH "cover_path" and
 * SP_COVER_PATH2 "cover_path2". Each pair must keep distinct strings so the two variants are never
 * confused. INSTANCE is the only object created, because the constructor is private.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper;

public final class SuperWallpaperConstants {

    public static final SuperWallpaperConstants INSTANCE = new SuperWallpaperConstants();

    public static final String SP_SUPER_WALLPAPER = "SuperWallpaper";

    /**
     * Changing any value here means data written under the old string is no longer matched by the
     * new key. Rename constants freely, but leave the strings unchanged.
     */
    public static final String SP_WALLPAPER_SET_DENSITY = "wallpaper_set_density";

    public static final String SP_LOCK_WALLPAPER = "lock_wallpaper";

    public static final String SP_LOCK_WALLPAPER2 = "lock_wallpaper2";

    public static final String SP_DESK_PATTERN_TYPE = "desk_pattern_type";

    public static final String SP_DESK_PATTERN_ARGS = "desk_pattern_args";

    public static final String SP_LOCK_PATTERN_TYPE = "lock_pattern_type";

    public static final String SP_LOCK_PATTERN_ARGS = "lock_pattern_args";

    public static final String SP_USE_SAME_WALLPAPER = "use_same_wallpaper";

    public static final String SP_USE_SAME_WALLPAPER2 = "use_same_wallpaper2";

    public static final String SP_COVER_PATH = "cover_path";

    public static final String SP_COVER_PATH2 = "cover_path2";

    public static final String SP_VIDEO_PATH = "video_path";

    public static final String SP_VIDEO_PATH2 = "video_path2";

    public static final String SP_LOCK_2_AOD_VIDEO = "lock_2_aod_Video";

    /**
     * Paired with SP_LOCK_2_AOD_VIDEO as the two transition directions. Note the capital V in both
     * values.
     */
    public static final String SP_A0D_2_LOCK_VIDEO = "aod_2_lock_Video";

    public static final String SP_ENGINE_INFO_SET_STATE = "info_set_state";

    public static final String SP_HAS_COMPONENT = "has_component";

    public static final String SP_HAS_DIFF_DATA = "has_diff_data";

    public static final String SP_START_COLOR = "start_color";

    public static final String SP_END_COLOR = "end_color";

    public static final String SP_BACK_MASK = "back_mask";

    public static final String SP_FRONT_MASK = "front_mask";

    public static final String SP_START_COLOR2 = "start_color2";

    public static final String SP_END_COLOR2 = "end_color2";

    public static final String SP_BACK_MASK2 = "back_mask2";

    public static final String SP_FRONT_MASK2 = "front_mask2";

    public static final String SP_FRONT_ELEMENT_ANIM_CONFIG = "front_element_anim_config";

    /**
     * camelCase values such as this one and FILL_HEIGHT sit among snake_case keys. Only the exact
     * spelling matches.
     */
    public static final String SP_PAD_APPLY_ORIENTATION = "padApplyOrientation";

    public static final String SP_AIUNIT_CORE_WALLPAPER = "aiUnit_core_wallpaper";

    public static final String SP_AIUNIT_CORE_WALLPAPER2 = "aiUnit_core_wallpaper2";

    public static final String SP_PHOTO_FRAME_USE_STYLE = "photo_frame_use_style";

    public static final String SP_LIVE_MATRIX_INFOX = "live_matrix_infoX";

    public static final String SP_LIVE_MATRIX_INFOY = "live_matrix_infoY";

    public static final String SP_LIVE_MATRIX_INFOX2 = "live_matrix_infoX2";

    public static final String SP_LIVE_MATRIX_INFOY2 = "live_matrix_infoY2";

    /**
     * The constant name says WALLPAPER, but the value ends in "_depth". Only the value string
     * counts for any lookup.
     */
    public static final String SP_HORIZONTAL_SHOW_WALLPAPER = "is_horizontal_show_depth";

    public static final String SP_VERTICAL_SHOW_WALLPAPER = "is_vertical_show_depth";

    /**
     * From here on the names carry no SP_ prefix. SUPER_WALLPAPER_TYPE and SUPER_WALLPAPER are two
     * separate keys.
     */
    public static final String SUPER_WALLPAPER_TYPE = "super_wallpaper_type";

    public static final String SUPER_WALLPAPER = "super_wallpaper";

    public static final String ORIGIN_WALLPAPER = "origin_wallpaper";

    public static final String ORIGIN_WALLPAPER2 = "origin_wallpaper2";


    public static final String ORIGIN_DEPTH_WALLPAPER = "origin_depth_wallpaper";

    public static final String ORIGIN_DEPTH_WALLPAPER2 = "origin_depth_wallpaper2";

    public static final String THUMBNAIL = "thumbnail";

    public static final String GRAFFITI = "graffiti";

    public static final String GRAFFITI2 = "graffiti2";

    public static final String PATTERN_GLASS = "pattern_glass";

    public static final String DESKTOP_WALLPAPER_MATRIX = "desktop_wallpaper_matrix";

    public static final String DESKTOP_WALLPAPER_MATRIX2 = "desktop_wallpaper_matrix2";

    public static final String LOCK_WALLPAPER_MATRIX = "lock_wallpaper_matrix";

    public static final String LOCK_WALLPAPER_MATRIX2 = "lock_wallpaper_matrix2";

    public static final String PHOTO_FRAME = "photo_frame";

    public static final String PHOTO_FRAME2 = "photo_frame2";


    /**
     * Scale and fill height for the first variant. The 2-suffixed pair below holds the same values
     * for the second variant.
     */
    public static final String SCALE_FACTOR = "scale_factor";

    public static final String FILL_HEIGHT = "fillHeight";

    public static final String SCALE_FACTOR2 = "scale_factor2";

    public static final String FILL_HEIGHT2 = "fillHeight2";

    private SuperWallpaperConstants() {

    }

}
