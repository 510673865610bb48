/*
 * Declares the static native entry points behind ICAlgoEvent, ICPlatform and the effect
 * parameters, and loads the native library when the class is first initialized. Native objects
 * cross the boundary as long handles, and the wrappers' getCPtr turns a null wrapper into 0. The
 * *_get methods read parameter constants from the library at run time, so the Java values always
 * come from the loaded binary rather than being fixed at compile time. Calls tied to a wrapper
 * take both the raw handle and the wrapper object, as in ICPlatform_useAndroidGLContext(ptr,
 * this).
 */
package com.oplus.rennerix;

import java.nio.ByteBuffer;

public class RenneRixJNI {
  /**
   * Each getter crosses JNI on every call, and nothing in this class caches the result, so a
   * caller that needs a value often can read it once and keep it.
   */
  public static final native int RainDropsParams_WIDTH_get();
  public static final native int RainDropsParams_HEIGHT_get();
  public static final native int RainDropsParams_DENSITY_get();
  public static final native int RainDropsParams_SPEED_get();
  public static final native int RainDropsParams_DELAY_get();
  public static final native int RainDropsParams_SIZE_get();
  public static final native int RainDropsParams_BG_BUFFER_get();
  public static final native int RainDropsParams_MASK_BUFFER_get();
  public static final native int RainDropsParams_OUTPUT_get();
  /**
   * NUM_PARAMS closes each of the four families, RainDrops, Smoke, Fireworks and Fluids, each time
   * right after OUTPUT.
   */
  public static final native int RainDropsParams_NUM_PARAMS_get();
  public static final native int SmokeParams_WIDTH_get();
  public static final native int SmokeParams_HEIGHT_get();
  public static final native int SmokeParams_SIM_WIDTH_get();
  public static final native int SmokeParams_SIM_HEIGHT_get();
  public static final native int SmokeParams_CURL_STRENGTH_get();
  public static final native int SmokeParams_PRESSURE_ITERS_get();
  public static final native int SmokeParams_STOPPED_STATE_get();
  /**
   * DIRECTION and SOURCE come as X/Y pairs numbered 0 to 4, five pairs each; a caller that walks
   * them must read X and Y with the same index.
   */
  public static final native int SmokeParams_DIRECTION_X0_get();
  public static final native int SmokeParams_DIRECTION_Y0_get();
  public static final native int SmokeParams_DIRECTION_X1_get();
  public static final native int SmokeParams_DIRECTION_Y1_get();
  public static final native int SmokeParams_DIRECTION_X2_get();
  public static final native int SmokeParams_DIRECTION_Y2_get();
  public static final native int SmokeParams_DIRECTION_X3_get();
  public static final native int SmokeParams_DIRECTION_Y3_get();
  public static final native int SmokeParams_DIRECTION_X4_get();
  public static final native int SmokeParams_DIRECTION_Y4_get();
  /**
   * SMOKE_COLOR uses the same 0 to 4 numbering, so index 2 here lines up with DIRECTION_X2/Y2 and
   * SOURCE_X2/Y2.
   */
  public static final native int SmokeParams_SMOKE_COLOR0_get();
  public static final native int SmokeParams_SMOKE_COLOR1_get();
  public static final native int SmokeParams_SMOKE_COLOR2_get();
  public static final native int SmokeParams_SMOKE_COLOR3_get();
  public static final native int SmokeParams_SMOKE_COLOR4_get();
  public static final native int SmokeParams_SOURCE_X0_get();
  public static final native int SmokeParams_SOURCE_Y0_get();
  public static final native int SmokeParams_SOURCE_X1_get();
  public static final native int SmokeParams_SOURCE_Y1_get();
  public static final native int SmokeParams_SOURCE_X2_get();
  public static final native int SmokeParams_SOURCE_Y2_get();
  public static final native int SmokeParams_SOURCE_X3_get();
  public static final native int SmokeParams_SOURCE_Y3_get();
  public static final native int SmokeParams_SOURCE_X4_get();
  public static final native int SmokeParams_SOURCE_Y4_get();
  public static final native int SmokeParams_DENSITY_DISSIPATION_get();
  public static final native int SmokeParams_VELOCITY_DISSIPATION_get();
  public static final native int SmokeParams_SPEED_get();
  public static final native int SmokeParams_PRESSURE_WARM_START_get();
  public static final native int SmokeParams_FORCE_RADIUS_get();
  public static final native int SmokeParams_DYE_RADIUS_get();
  public static final native int SmokeParams_SPLAT_FORCE_get();
  public static final native int SmokeParams_OUTPUT_get();
  public static final native int SmokeParams_NUM_PARAMS_get();
  public static final native int FireworksParams_WIDTH_get();
  public static final native int FireworksParams_HEIGHT_get();
  public static final native int FireworksParams_STYLE_get();
  public static final native int FireworksParams_COLOR_TYPE_get();
  public static final native int FireworksParams_ROCKET_COLOR_get();
  public static final native int FireworksParams_STOPPED_STATE_get();
  public static final native int FireworksParams_COLOR_COUNT_get();
  public static final native int FireworksParams_EFFECT_COUNT_get();
  /**
   * EFFECT_COLORS and, further down, EFFECT_SHAPE each run from 0 to 9, ten getters per series,
   * with no getter past 9.
   */
  public static final native int FireworksParams_EFFECT_COLORS0_get();
  public static final native int FireworksParams_EFFECT_COLORS1_get();
  public static final native int FireworksParams_EFFECT_COLORS2_get();
  public static final native int FireworksParams_EFFECT_COLORS3_get();
  public static final native int FireworksParams_EFFECT_COLORS4_get();
  public static final native int FireworksParams_EFFECT_COLORS5_get();
  public static final native int FireworksParams_EFFECT_COLORS6_get();
  public static final native int FireworksParams_EFFECT_COLORS7_get();
  public static final native int FireworksParams_EFFECT_COLORS8_get();
  public static final native int FireworksParams_EFFECT_COLORS9_get();
  public static final native int FireworksParams_EFFECT_SPEED_get();
  public static final native int FireworksParams_EFFECT_DURATION_get();
  public static final native int FireworksParams_EFFECT_SIZE_get();
  public static final native int FireworksParams_FLASH_DURATION_get();
  public static final native int FireworksParams_FLASH_INTENSITY_get();
  public static final native int FireworksParams_EFFECT_SHAPE0_get();
  public static final native int FireworksParams_EFFECT_SHAPE1_get();
  public static final native int FireworksParams_EFFECT_SHAPE2_get();
  public static final native int FireworksParams_EFFECT_SHAPE3_get();
  public static final native int FireworksParams_EFFECT_SHAPE4_get();
  public static final native int FireworksParams_EFFECT_SHAPE5_get();
  public static final native int FireworksParams_EFFECT_SHAPE6_get();
  public static final native int FireworksParams_EFFECT_SHAPE7_get();
  public static final native int FireworksParams_EFFECT_SHAPE8_get();
  public static final native int FireworksParams_EFFECT_SHAPE9_get();
  public static final native int FireworksParams_EFFECT_SHAPE_WIDTH_get();
  public static final native int FireworksParams_EFFECT_SHAPE_HEIGHT_get();
  public static final native int FireworksParams_TRAIL_LENGTH_get();
  public static final native int FireworksParams_DELAY_get();
  public static final native int FireworksParams_PARTICLES_PER_EFFECT_get();
  public static final native int FireworksParams_PARTICLE_SIZE_get();
  public static final native int FireworksParams_PARTICLE_GRAVITY_get();
  public static final native int FireworksParams_OUTPUT_get();
  public static final native int FireworksParams_NUM_PARAMS_get();
  /**
   * Fluids repeats several Smoke names, such as SIM_WIDTH, CURL_STRENGTH and PRESSURE_ITERS, but
   * has its own getters, so each value is read on its own and need not equal its Smoke twin.
   */
  public static final native int FluidsParams_WIDTH_get();
  public static final native int FluidsParams_HEIGHT_get();
  public static final native int FluidsParams_SIM_WIDTH_get();
  public static final native int FluidsParams_SIM_HEIGHT_get();
  public static final native int FluidsParams_SUNRAYS_WIDTH_get();
  public static final native int FluidsParams_SUNRAYS_HEIGHT_get();
  public static final native int FluidsParams_CURL_STRENGTH_get();
  public static final native int FluidsParams_PRESSURE_ITERS_get();
  public static final native int FluidsParams_PRESSURE_WARM_START_get();
  public static final native int FluidsParams_FORCE_RADIUS_get();
  public static final native int FluidsParams_DYE_RADIUS_get();
  public static final native int FluidsParams_SPLAT_FORCE_get();
  public static final native int FluidsParams_BLOOM_THRESHOLD_get();
  public static final native int FluidsParams_BLOOM_SOFT_KNEE_get();
  public static final native int FluidsParams_DENSITY_DISSIPATION_get();
  public static final native int FluidsParams_VELOCITY_DISSIPATION_get();
  public static final native int FluidsParams_SPEED_get();
  public static final native int FluidsParams_OUTPUT_get();
  public static final native int FluidsParams_NUM_PARAMS_get();

  /**
   * Returns a handle as a long; no Java wrapper is built around it here, so nothing in this class
   * frees it.
   */
  public static final native long ICCreatePlatform(int jarg1, int jarg2, int jarg3);

  /**
   * The parameter is typed Object, so the Java compiler checks nothing about the argument and any
   * type check happens only in native code.
   */
  public static final native long ICCreateContext(Object jarg1);

  public static final native long ICCreateAlgo(long jarg1, String jarg2);

  /**
   * The pair (jarg2, jarg2_) is how a wrapper crosses: a caller passes ICPlatform.getCPtr(p) and p
   * itself, so a null platform arrives as handle 0 together with null.
   */
  public static final native long ICGetDevice(long jarg1, long jarg2, ICPlatform jarg2_);

  public static final native void ICExecuteAlgo(long jarg1);

  /**
   * The event arrives the same way, as ICAlgoEvent.getCPtr(e) plus e, so a null event is handle 0
   * and null.
   */
  public static final native void ICInjectAlgoEvent(long jarg1, long jarg2, ICAlgoEvent jarg2_);

  /**
   * The three ICSetAlgoParam calls share a handle and an int, and differ only in the value they
   * carry: float, int, or a ByteBuffer with an extra long.
   */
  public static final native void ICSetAlgoParamf(long jarg1, int jarg2, float jarg3);

  public static final native void ICSetAlgoParami(long jarg1, int jarg2, int jarg3);

  public static final native void ICSetAlgoParamp(long jarg1, int jarg2, ByteBuffer jarg3, long jarg4);

  public static final native int ICGetAlgoParamGLTexId(long jarg1, int jarg2);

  /**
   * Supplies the handle that the public ICAlgoEvent constructor stores with owned set to true;
   * delete_ICAlgoEvent is its matching free, and ICAlgoEvent.delete calls it at most once per
   * owning wrapper.
   */
  public static final native long new_ICAlgoEvent();

  public static final native void delete_ICAlgoEvent(long jarg1);

  /**
   * The field setters take the raw handle first and the wrapper second; ICAlgoEvent passes its own
   * ptr and this.
   */
  public static final native void ICAlgoEvent_type_set(long jarg1, ICAlgoEvent jarg1_, int jarg2);

  public static final native void ICAlgoEvent_x_set(long jarg1, ICAlgoEvent jarg1_, int jarg2);

  public static final native void ICAlgoEvent_y_set(long jarg1, ICAlgoEvent jarg1_, int jarg2);

  /**
   * Allocation and free for ICPlatform, paired the same way as for ICAlgoEvent: the public
   * ICPlatform constructor owns what new_ICPlatform returns, and ICPlatform.delete frees it.
   */
  public static final native long new_ICPlatform();

  public static final native void delete_ICPlatform(long jarg1);

  /**
   * ICPlatform.useAndroidGLContext is the only caller shown, and it passes its ptr and this.
   */
  public static final native void ICPlatform_useAndroidGLContext(long jarg1, ICPlatform jarg1_);

  static {
    // Runs on first use of this class and maps to libRenneRixJNI.so on Android. If loading
    // fails, the UnsatisfiedLinkError aborts class initialization and every later use of this
    // class throws NoClassDefFoundError.
    System.loadLibrary("RenneRixJNI");
  }
}
