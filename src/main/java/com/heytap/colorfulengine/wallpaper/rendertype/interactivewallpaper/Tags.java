/*
 * Holds string constants: names and keys such as "LottieElement" or "duration", and numeric codes
 * stored as strings for lifecycle, surface, touch, power and sensor events. Many distinct
 * constants share one value, and some values equal constants in the interactivevideo Tags class,
 * so code comparing against a value can't tell which constant was meant. They are compile-time
 * constants inlined into their users, so changing a value requires rebuilding those users.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper;

public final class Tags {

    public static final String PARTICLE_DENSITY = "particleDensity";
    public static final String IC_ELEMENT = "ICElement";
    public static final String PARTICLE_SIZE = "particleSize";
    public static final String PARTICLE_COUNT = "particleCount";
    public static final String PARTICLE_GRAVITY = "particleGravity";
    public static final String GLOBAL_PERSIST = "globalPersist";
    public static final String ENABLE_BLEND = "enableBlend";
    public static final String SUNRAYS_HEIGHT = "sunraysHeight";
    public static final String SUNRAYS_WIDTH = "sunraysWidth";
    public static final String BLOOM_SOFT_KNEE = "bloomSoftKnee";
    public static final String BLOOM_THRESHOLD = "bloomThreshold";
    public static final String CURL_STRENGTH = "curlStrength";
    public static final String PRESSURE_WARM_STARTING = "pressureWarmStarting";
    public static final String PRESSURE_ITERATIONS = "pressureIterations";
    public static final String SPLAT_FORCE = "splatForce";
    public static final String DENSITY_DISSIPATION = "densityDissipation";
    public static final String VELOCITY_DISSIPATION = "velocityDissipation";
    public static final String DYE_RADIUS = "dyeRadius";
    public static final String FORCE_RADIUS = "forceRadius";
    public static final String RANDOM_EFFECT_COLORS = "randomEffectColors";
    public static final String RESOLUTION = "resolution";
    public static final String SIMULATION_TYPE = "simulationType";
    public static final String SIMULATION_WIDTH = "simulationWidth";
    public static final String SIMULATION_HEIGHT = "simulationHeight";
    public static final String SIMULATION_DELAY = "simulationDelay";

    public static final String SMOKE_COUNT = "smokeCount";
    public static final String SMOKE_COLORS = "smokeColors";
    public static final String TEXTURE_BACKGROUND = "textureBackground";
    public static final String TEXTURE_MASK = "textureMask";
    public static final String PANORAMA = "PanoramaElement";
    public static final String LEFT_VOLUME = "leftVolume";
    public static final String RATE = "rate";
    public static final String RIGHT_VOLUME = "rightVolume";
    /**
     * The value ends in X, not Width, and OUTPUT_RESOLUTION_HEIGHT's ends in Y; match on the
     * values, not the constant names.
     */
    public static final String OUTPUT_RESOLUTION_WIDTH = "outputResolutionX";
    public static final String OUTPUT_RESOLUTION_HEIGHT = "outputResolutionY";
    public static final String LIST_TEXTURE_MASKS = "listTextureMasks";
    /**
     * ROTATION, LOTTIE_ELEMENT_ROTATION and SCENE_ROTATION all hold "rotation", and
     * LOTTIE_ELEMENT_SCALE and SCENE_SCALE both hold "scale".
     */
    public static final String ROTATION = "rotation";
    public static final String EFFECT_COLOR = "effectColor";
    public static final String EFFECT_SIZE = "effectSize";
    public static final String EFFECT_COUNT = "effectCount";
    public static final String EFFECT_SPEED = "effectSpeed";
    public static final String EFFECT_DURATION = "effectDuration";
    public static final String AXIS = "axis";
    public static final String SPEED = "speed";
    public static final String TRAIL_LENGTH = "trailLength";
    public static final String MASK_TEXTURE_WIDTH = "maskTextureWidth";
    public static final String MASK_TEXTURE_HEIGHT = "maskTextureHeight";
    public static final String LOTTIE_ELEMENT = "LottieElement";
    /**
     * This has the same value as PATH, and LOTTIE_ELEMENT_KEY_PATH_NAME and
     * LOTTIE_ELEMENT_KEY_PATH_VALUE likewise equal NAME and VALUE.
     */
    public static final String LOTTIE_ELEMENT_PATH = "path";
    public static final String LOTTIE_ELEMENT_BACKGROUND_PATH = "background";
    /**
     * "KeyPaths" and "KeyPath" differ only by the trailing s, as do VARS and VAR further on, so a
     * one-letter slip selects the other constant.
     */
    public static final String LOTTIE_ELEMENT_KEY_PATH_LIST = "KeyPaths";
    public static final String LOTTIE_ELEMENT_KEY_PATH = "KeyPath";
    public static final String LOTTIE_ELEMENT_KEY_PATH_NAME = "name";
    public static final String LOTTIE_ELEMENT_KEY_PATH_VALUE = "value";
    public static final String LOTTIE_ELEMENT_COLOR = "Color";
    public static final String LOTTIE_ELEMENT_SCALE = "scale";
    public static final String LOTTIE_ELEMENT_ROTATION = "rotation";
    /**
     * The "x" and "y" values are shared with X_OFFSET and Y_OFFSET.
     */
    public static final String LOTTIE_ELEMENT_POSITION_X = "x";
    public static final String LOTTIE_ELEMENT_POSITION_Y = "y";
    // scroll
    public static final String LOTTIE_ELEMENT_SCROLL_BACKGROUND = "scrollBackground";
    public static final String LOTTIE_ELEMENT_PHASE_NUM = "phaseNum";
    public static final String LOTTIE_ELEMENT_MAIN_PHASE = "mainPhase";
    /**
     * The four SCROLL_ACTION values are camelCase verbs and share no value with the ACTION_
     * constants further down.
     */
    public static final String SCROLL_ACTION_CHANGE_PROGRESS = "changeProgress";
    public static final String SCROLL_ACTION_PLAY_ONCE = "playOnce";
    public static final String SCROLL_ACTION_CHANGE_COLOR = "changeColor";
    public static final String SCROLL_ACTION_PLAY_CUT_SCENE = "playCutScene";
    public static final String FPS = "fps";
    /**
     * Values ending in Anim, from PositionAnim to ScrollAnim, start with a capital letter, while
     * keys such as "x" or "rotate_x" are lower case.
     */
    public static final String POSITION_ANIMATION = "PositionAnim";
    public static final String X_OFFSET = "x";
    public static final String Y_OFFSET = "y";
    public static final String Z_OFFSET = "z";
    public static final String ROTATE_ANIMATION = "RotateAnim";
    /**
     * The transform keys use snake_case values, such as rotate_x, scale_x, anchor_x and color_lt,
     * while most other keys here use camelCase.
     */
    public static final String ROTATE_X = "rotate_x";
    public static final String ROTATE_Y = "rotate_y";
    public static final String ROTATE_Z = "rotate_z";
    public static final String SCALE_ANIMATION = "ScaleAnim";
    public static final String SCALE_X = "scale_x";
    public static final String SCALE_Y = "scale_y";
    public static final String SCALE_Z = "scale_z";
    public static final String ALPHA_ANIMATION = "AlphaAnim";
    /**
     * Same "ActionAnim" value as ACTION_ANIM in the interactivevideo Tags class.
     */
    public static final String ACTION_ANIMATION = "ActionAnim";
    public static final String CUT_SCENES_ANIMATION = "CutScenesAnim";
    public static final String SCENE_ANIMATION = "SceneAnim";
    public static final String RECT = "Rect";
    public static final String ANCHOR_X = "anchor_x";
    public static final String ANCHOR_Y = "anchor_y";
    public static final String ANCHOR_Z = "anchor_z";
    public static final String COLOR_LT = "color_lt";
    public static final String COLOR_LB = "color_lb";
    public static final String COLOR_RB = "color_rb";
    public static final String COLOR_RT = "color_rt";
    public static final String EXPRESSION = "expression";
    public static final String VALUE_ANIMATION = "ValueAnim";
    /**
     * StartFrame and EndFrame start with a capital letter, like LottieElement or ValueAnim, unlike
     * the lower-case keys around them.
     */
    public static final String START_FRAME = "StartFrame";
    public static final String END_FRAME = "EndFrame";
    public static final String VALUE = "value";
    public static final String INTERPOLATOR = "interpolator";
    public static final String DURATION = "duration";
    public static final String DELAY = "delay";
    /**
     * TYPE and SCENE_TYPE both hold "type".
     */
    public static final String TYPE = "type";
    public static final String INTERPOLATORTYPE = "interpolatorType";
    public static final String CONST = "const";
    /**
     * The value is upper case, so if it is compared with String.equals, "step" would not match.
     */
    public static final String STEP = "STEP";
    public static final String SRC = "src";
    public static final String TARGET = "target";
    public static final String VAR = "Var";
    public static final String VARS = "Vars";
    public static final String INDEX = "index";
    /**
     * The values from here that start with u_ share that prefix; TIME's value, "u_time", carries
     * it although its name does not.
     */
    public static final String U_ANIMATED_VALUE = "u_animatedValue";
    public static final String TIME = "u_time";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String ANIMATIONS = "Animations";
    public static final String ID = "id";
    public static final String PATH = "path";
    public static final String LOOP = "loop";
    public static final String PROGRESS = "progress";
    /**
     * NO to ANTICIPATE hold seven distinct values. OVERSHOT's value is "overshoot", so match on
     * the value rather than on the constant name.
     */
    public static final String NO = "no";
    public static final String DECELERATE = "decelerate";
    public static final String ACCELERATE = "accelerate";
    public static final String ACCE_DECELERATE = "accelerateDecelerate";
    public static final String LINEAR = "linear";
    public static final String OVERSHOT = "overshoot";
    public static final String ANTICIPATE = "anticipate";
    public static final String SCENE_TYPE = "type";
    public static final String SCENE_CENTER_X = "centerX";
    public static final String SCENE_CENTER_Y = "centerY";
    public static final String SCENE_ROTATION = "rotation";
    public static final String SCENE_SCALE = "scale";
    public static final String SCENE_TRANSLATION_X = "translationX";
    public static final String SCENE_TRANSLATION_Y = "translationY";
    public static final String SCENE_IN_TYPE = "inScene";
    public static final String SCENE_OUT_TYPE = "outScene";
    public static final String FIREWORK_STYLE = "fireworkStyle";
    public static final String FIREWORK_SHAPES = "fireworkShapes";
    public static final String FIREWORK_COLOR_TYPE = "fireworkColorType";
    public static final String CONTENT_PROVIDER_BINDER = "ContentProviderBinder";
    public static final String NAME = "name";
    /**
     * Directions, sources and touch points come as separate X and Y keys, and U_TOUCH_X and
     * U_TOUCH_Y add the u_ prefix to the same touch names.
     */
    public static final String DIRECTIONS_X = "directionsX";
    public static final String DIRECTIONS_Y = "directionsY";
    public static final String SOURCES_X = "sourcesX";
    public static final String SOURCES_Y = "sourcesY";
    public static final String TOUCH_X = "touchX";
    public static final String TOUCH_Y = "touchY";
    public static final String SCROLL_ANIMATION = "ScrollAnim";
    public static final String U_WIDTH = "u_width";
    public static final String U_HEIGHT = "u_height";
    public static final String FLASH_DURATION = "flashDuration";
    public static final String FLASH_INTENSITY = "flashIntensity";
    public static final String U_FREE_STORAGE_SIZE = "u_free_storage_size";
    public static final String U_USED_STORAGE_SIZE = "u_used_storage_size";
    public static final String U_TOTAL_STORAGE_SIZE = "u_total_storage_size";
    public static final String U_DARK_MODE = "u_dark_mode";
    public static final String U_TOUCH_X = "u_touchX";
    public static final String U_TOUCH_Y = "u_touchY";
    /**
     * INTERACTIVE_VIDEO, METHOD and END_OF_LOCK hold the same values as constants in the
     * interactivevideo Tags class.
     */
    public static final String INTERACTIVE_VIDEO = "InteractiveVideo";
    public static final String NORMAL_VIDEO = "NormalVideo";
    public static final String END_OF_LOCK = "endOfLock";
    /**
     * The codes are strings, so they must be compared as strings, with equals, not as numbers.
     * Their first digit groups them: 1 for lifecycle, 2 for surface, 3 for offset and touch, 4 for
     * power and sensor. ON_NORMAL_VISIBLE fills 105, between ON_PAUSE and ON_RESUME_FROM_LOCK,
     * although it stands above the lifecycle comment.
     */
    public static final String ON_NORMAL_VISIBLE = "105";
    // 事件标识定义：生命周期
    public static final String ON_CREATE = "101";
    public static final String ON_START = "102";
    public static final String ON_RESUME = "103";
    public static final String ON_PAUSE = "104";
    public static final String ON_RESUME_FROM_LOCK = "106";
    public static final String ON_USERPRESENT_FROM_LOCK = "107";
    public static final String ON_PAUSE_FROM_LOCK = "108";
    public static final String ON_STOP = "109";
    public static final String ON_DESTROY = "110";
    /**
     * Surface codes 201 to 204 follow the order of the ColorfulEngine surface callbacks with
     * matching names.
     */
    public static final String ON_SURFACE_CREATED = "201";
    public static final String ON_SURFACE_CHANGED = "202";
    public static final String ON_SURFACE_REDRAW_NEEDED = "203";
    public static final String ON_SURFACE_DESTROYED = "204";
    /**
     * WALLPAPER sits among the codes but holds a name, "LiveWallpaper", not a numeric code.
     */
    public static final String WALLPAPER = "LiveWallpaper";
    /**
     * 事件对象定义：Offset
     */
    public static final String ON_OFFSETS_CHANGED = "301";
    /**
     * 事件对象定义：Touch
     */
    public static final String ON_TOUCH_EVENT = "302";
    /**
     * ON_OFFSETS_CHANGED, ON_TOUCH_EVENT, ON_MOTION_DOWN, ON_MOTION_UP and ON_CLICK share names
     * with ColorfulEngine callbacks; ON_MOTION_MOVE and ON_DOUBLE_CLICK have no callback of that
     * name in it.
     */
    public static final String ON_MOTION_DOWN = "303";
    public static final String ON_MOTION_MOVE = "304";
    public static final String ON_MOTION_UP = "305";
    public static final String ON_CLICK = "306";
    public static final String ON_DOUBLE_CLICK = "307";
    /**
     * 事件对象定义：Power
     */
    public static final String ON_LOW_BATTERY = "401";
    public static final String ON_CHARGING = "402";
    /**
     * 事件对象定义：Sensor
     */
    public static final String ON_SENSOR_CHANGED = "403";
    /**
     * The sensor type values are upper case, unlike the values near them.
     */
    public static final String GRAVITY = "GRAVITY";
    public static final String GYROSCOPE = "GYROSCOPE";
    public static final String SENSOR = "SensorBinder";
    /**
     * STOP, ACTION_STOP and METHOD_STOP all hold "stop". The same goes for the three pause
     * constants and for ACTION_START with METHOD_START, and ACTION_LOOP equals LOOP.
     */
    public static final String STOP = "stop";
    public static final String PAUSE = "pause";
    public static final String ACTION = "action";
    /**
     * The value has a capital P: "rePlay".
     */
    public static final String ACTION_REPLAY = "rePlay";
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_RESET = "reset";
    public static final String ACTION_LOOP = "loop";
    public static final String ALPHA = "alpha";
    public static final String METHOD = "Method";
    public static final String METHOD_START = "start";
    public static final String METHOD_RESUME = "resume";
    public static final String METHOD_PAUSE = "pause";
    public static final String METHOD_STOP = "stop";
    public static final String FOVY = "fovy";

    /**
     * All members are static, and the private constructor leaves INSTANCE as the only object of
     * this class.
     */
    public static final Tags INSTANCE = new Tags();

    private Tags() {
    }
}
