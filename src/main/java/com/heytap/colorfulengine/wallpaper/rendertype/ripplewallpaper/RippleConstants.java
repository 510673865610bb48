/*
 * Defines names for the ripple effect's tunable parameters, each paired with a float default, plus
 * three integer ripple states. All members are static constants, and INSTANCE is a shared object
 * of a class with no instance state.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.ripplewallpaper;

public final class RippleConstants {

    public static final RippleConstants INSTANCE = new RippleConstants();

    public static final String BG_RES = "bg_res";

    public static final String RIPPLE_SPEED = "ripple_speed";

    public static final String REFRACTIVE_INDEX = "refractive_index";

    public static final String AMPLITUDE = "amplitude";

    public static final String DEGRADE_FACTOR = "degrade_factor";

    public static final String WATER_SURFACE_HEIGHT = "water_surface_height";

    public static final String RIPPLE_DURATION = "ripple_duration";

    public static final String FADE_DURATION = "fade_duration";

    public static final String FADE_FACTOR = "fade_factor";

    public static final String RIPPLE_BUFF_WIDTH = "ripple_buff_width";

    public static final String RIPPLE_BUFF_HEIGHT = "ripple_buff_height";

    /**
     * A fixed name value rather than a parameter key, and it has no matching default.
     */
    public static final String RIPPLE_ALGO_NAME = "kelvin_wake";

    /**
     * Each default pairs with the key above of the same stem, for example RIPPLE_SPEED with
     * RIPPLE_SPEED_DEFAULT_VALUE. Keep both in step when adding a parameter.
     */
    public static final float RIPPLE_SPEED_DEFAULT_VALUE = 90;

    public static final float REFRACTIVE_INDEX_DEFAULT_VALUE = 0.7501876f;

    public static final float AMPLITUDE_DEFAULT_VALUE = 0.5f;

    public static final float DEGRADE_FACTOR_DEFAULT_VALUE = 0.96f;

    public static final float WATER_SURFACE_HEIGHT_DEFAULT_VALUE = 0.06f;

    public static final float RIPPLE_DURATION_DEFAULT_VALUE = 0.5f;

    public static final float FADE_DURATION_DEFAULT_VALUE = 0.8f;

    public static final float FADE_FACTOR_DEFAULT_VALUE = 0.9f;

    public static final float RIPPLE_BUFF_WIDTH_DEFAULT_VALUE = 200f;

    public static final float RIPPLE_BUFF_HEIGHT_DEFAULT_VALUE = 400f;

    /**
     * The three states are the distinct ints 0, 1 and 2, so any code branching on them must cover
     * all three.
     */
    public static final int RIPPLE_STATE_IDLE = 0;

    public static final int RIPPLE_STATE_EXPANDING = 1;

    public static final int RIPPLE_STATE_FADING = 2;

}
