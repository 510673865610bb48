/*
 * Declares the raw JNI entry points that the wrapper classes call, plus integer getters for
 * algorithm parameter IDs, and loads the native library when the class initializes. Native objects
 * cross the boundary as long handles, and calls that act on a wrapped object take both its handle
 * and the wrapper itself. Parameter IDs are read from native code at run time rather than fixed in
 * Java. A caller fetches an ID from one of the Params getters and passes it, with an algorithm
 * handle from ICCreateAlgo, to the ICSetAlgoParam or ICGetAlgoParam calls.
 */
package com.rennerix;

import java.nio.ByteBuffer;

/**
 * Every member is static, so the class is used without instances; the first call to any of them
 * initializes the class and with it runs the library load at the bottom. Each declaration must
 * match a native symbol by name and signature, or the call fails with UnsatisfiedLinkError.
 */
public class RenneRixJNI {
  /**
   * ICCreateContext accepts any Object as the application context and returns a handle; no Java
   * object here releases that handle on garbage collection, only an explicit ICDestroyContext call
   * does.
   */
  public static final native long ICCreateContext(Object appCtx);
  public static final native void ICDestroyContext(long ctxPtr);
  /**
   * The three ints arrive already converted by getOrdinal in RenneRixApi, so the int order of
   * those enums has to agree with what the native side expects.
   */
  public static final native long ICCreatePlatform(int arch, int accel, int api);
  /**
   * Passing platObj alongside platPtr keeps the ICPlatform wrapper reachable for the length of the
   * native call, so its finalizer cannot free the platform while ICGetDevice is still using the
   * handle.
   */
  public static final native long ICGetDevice(long ctxPtr, long platPtr, ICPlatform platObj);
  /**
   * Returns a handle for a named algorithm inside the context given by ctxPtr; RenneRixApi passes
   * a handle it got from ICCreateContext.
   */
  public static final native long ICCreateAlgo(long ctxPtr, String fileName);
  public static final native void ICExecuteAlgo(long algoPtr);

  /**
   * The typed setters address a parameter by an integer ID from a Params getter, and the suffix
   * picks the value type: i for int, f for float, and p for a ByteBuffer with an explicit size.
   * Java checks neither the ID nor the chosen type, so a wrong pairing reaches native code
   * unchanged.
   */
  public static final native void ICSetAlgoParami(long algoPtr, int paramId, int val);
  public static final native void ICSetAlgoParamf(long algoPtr, int paramId, float val);
  public static final native void ICSetAlgoParamp(long algoPtr, int paramId, ByteBuffer val, long size);
  /**
   * Both getters return int; ICGetAlgoParamGLTexId is separate from ICGetAlgoParami, so the caller
   * picks the one that matches the parameter being read.
   */
  public static final native int ICGetAlgoParami(long algoPtr, int paramId);
  public static final native int ICGetAlgoParamGLTexId(long algoPtr, int paramId);

  /**
   * RenneRixApi.injectAlgoEvent passes an algorithm handle first; eventPtr is 0 when the event
   * wrapper is null, and eventObj keeps a non-null wrapper reachable during the call.
   */
  public static final native void ICInjectAlgoEvent(long ctxPtr, long eventPtr, ICAlgoEvent eventObj);

  /**
   * Natives behind ICPlatform; ICPlatform.delete guards delete_ICPlatform with memOwn and a zero
   * check, so an owning wrapper releases its handle once.
   */
  public static final native void delete_ICPlatform(long platPtr);
  public static final native void ICPlatform_useAndroidGLContext(long platPtr, ICPlatform platObj);

  /**
   * Natives behind ICAlgoEvent. The handle from new_ICAlgoEvent is owned by the wrapper the public
   * constructor builds. Each setter writes one field, and the event type arrives as an int from
   * getOrdinal.
   */
  public static final native void delete_ICAlgoEvent(long eventPtr);
  public static final native long new_ICAlgoEvent();
  public static final native void ICAlgoEvent_id_set(long eventPtr, ICAlgoEvent eventObj, int val);
  public static final native void ICAlgoEvent_type_set(long eventPtr, ICAlgoEvent eventObj, int val);
  public static final native void ICAlgoEvent_x_set(long eventPtr, ICAlgoEvent eventObj, float val);
  public static final native void ICAlgoEvent_y_set(long eventPtr, ICAlgoEvent eventObj, float val);

  /**
   * Fireworks parameter IDs. The numbered families, EFFECT_COLORS0 to 9 and EFFECT_SHAPE0 to 9,
   * each have their own getter, so a caller picks an entry by calling its getter rather than
   * adding an offset to a base ID. The returned values come from native code, so they are not
   * assumed to be consecutive.
   */
  public static final native int FireworksParams_OUTPUT_get();
  public static final native int FireworksParams_WIDTH_get();
  public static final native int FireworksParams_HEIGHT_get();
  public static final native int FireworksParams_EFFECT_SPEED_get();
  public static final native int FireworksParams_PARTICLES_PER_EFFECT_get();
  public static final native int FireworksParams_EFFECT_SIZE_get();
  public static final native int FireworksParams_COLOR_TYPE_get();
  public static final native int FireworksParams_COLOR_COUNT_get();
  public static final native int FireworksParams_ROCKET_COLOR_get();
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
  public static final native int FireworksParams_EFFECT_DURATION_get();
  public static final native int FireworksParams_EFFECT_COUNT_get();
  public static final native int FireworksParams_PARTICLE_GRAVITY_get();
  public static final native int FireworksParams_PARTICLE_SIZE_get();
  public static final native int FireworksParams_BLOOM_ENABLED_get();
  public static final native int FireworksParams_BLOOM_THRESHOLD_get();
  public static final native int FireworksParams_BLOOM_INTENSITY_get();
  public static final native int FireworksParams_TRAIL_LENGTH_get();
  public static final native int FireworksParams_FLASH_INTENSITY_get();
  public static final native int FireworksParams_FLASH_DURATION_get();
  public static final native int FireworksParams_EFFECT_SHAPE_WIDTH_get();
  public static final native int FireworksParams_EFFECT_SHAPE_HEIGHT_get();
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
  public static final native int FireworksParams_STYLE_get();
  public static final native int FireworksParams_STOPPED_STATE_get();
  public static final native int FireworksParams_TOUCH_DRAW_get();
  public static final native int FireworksParams_DELAY_get();
  public static final native int FireworksParams_NUM_PARAMS_get();

  /**
   * Fluids parameter IDs, fetched one getter each. The declaration order here is not alphabetical
   * or grouped, and it carries no promise about the returned values.
   */
  public static final native int FluidsParams_OUTPUT_get();
  public static final native int FluidsParams_WIDTH_get();
  public static final native int FluidsParams_HEIGHT_get();
  public static final native int FluidsParams_SIM_WIDTH_get();
  public static final native int FluidsParams_SIM_HEIGHT_get();
  public static final native int FluidsParams_BLOOM_SOFT_KNEE_get();
  public static final native int FluidsParams_DENSITY_DISSIPATION_get();
  public static final native int FluidsParams_BLOOM_THRESHOLD_get();
  public static final native int FluidsParams_DYE_RADIUS_get();
  public static final native int FluidsParams_PRESSURE_ITERS_get();
  public static final native int FluidsParams_SPLAT_FORCE_get();
  public static final native int FluidsParams_FORCE_RADIUS_get();
  public static final native int FluidsParams_BLOOM_ENABLED_get();
  public static final native int FluidsParams_SPEED_get();
  public static final native int FluidsParams_PRESSURE_WARM_START_get();
  public static final native int FluidsParams_CURL_STRENGTH_get();
  public static final native int FluidsParams_VELOCITY_DISSIPATION_get();
  public static final native int FluidsParams_NUM_PARAMS_get();

  /**
   * KelvinWake parameter IDs; STATE_get is declared after NUM_PARAMS_get, so declaration order
   * says nothing about how the returned numbers relate.
   */
  public static final native int KelvinWakeParams_OUTPUT_get();
  public static final native int KelvinWakeParams_RIPPLE_BUFF_WIDTH_get();
  public static final native int KelvinWakeParams_RIPPLE_BUFF_HEIGHT_get();
  public static final native int KelvinWakeParams_RIPPLE_BUFF_SHRINK_get();
  public static final native int KelvinWakeParams_RIPPLE_SPEED_get();
  public static final native int KelvinWakeParams_RIPPLE_DURATION_get();
  public static final native int KelvinWakeParams_AMPLITUDE_get();
  public static final native int KelvinWakeParams_MIN_AMPLITUDE_get();
  public static final native int KelvinWakeParams_FADE_DURATION_get();
  public static final native int KelvinWakeParams_FADE_FACTOR_get();
  public static final native int KelvinWakeParams_WATER_SURFACE_HEIGHT_get();
  public static final native int KelvinWakeParams_VERTICAL_FACTOR_get();
  public static final native int KelvinWakeParams_DEGRADE_FACTOR_get();
  public static final native int KelvinWakeParams_REFRACTIVE_INDEX_get();
  public static final native int KelvinWakeParams_NUM_PARAMS_get();
  public static final native int KelvinWakeParams_STATE_get();

  /**
   * RainDrops parameter IDs, used the same way as the other groups, with the algorithm handle
   * passed to the ICSetAlgoParam or ICGetAlgoParam calls.
   */
  public static final native int RainDropsParams_OUTPUT_get();
  public static final native int RainDropsParams_WIDTH_get();
  public static final native int RainDropsParams_HEIGHT_get();
  public static final native int RainDropsParams_SIZE_get();
  public static final native int RainDropsParams_SPEED_get();
  public static final native int RainDropsParams_DELAY_get();
  public static final native int RainDropsParams_DENSITY_get();
  public static final native int RainDropsParams_BG_BUFFER_get();
  public static final native int RainDropsParams_MASK_BUFFER_get();
  public static final native int RainDropsParams_NUM_PARAMS_get();

  /**
   * Smoke parameter IDs. The numbered SOURCE, DIRECTION and SMOKE_COLOR getters are interleaved
   * and out of numeric order, for example SOURCE_Y4 before SOURCE_Y2. Each index therefore has to
   * be read through its own getter, not computed from a neighbour.
   */
  public static final native int SmokeParams_OUTPUT_get();
  public static final native int SmokeParams_WIDTH_get();
  public static final native int SmokeParams_HEIGHT_get();
  public static final native int SmokeParams_SIM_WIDTH_get();
  public static final native int SmokeParams_SIM_HEIGHT_get();
  public static final native int SmokeParams_CURL_STRENGTH_get();
  public static final native int SmokeParams_SOURCE_X0_get();
  public static final native int SmokeParams_VELOCITY_DISSIPATION_get();
  public static final native int SmokeParams_DENSITY_DISSIPATION_get();
  public static final native int SmokeParams_DYE_RADIUS_get();
  public static final native int SmokeParams_PRESSURE_ITERS_get();
  public static final native int SmokeParams_SPLAT_FORCE_get();
  public static final native int SmokeParams_FORCE_RADIUS_get();
  public static final native int SmokeParams_SOURCE_X1_get();
  public static final native int SmokeParams_SPEED_get();
  public static final native int SmokeParams_SOURCE_X2_get();
  public static final native int SmokeParams_STOPPED_STATE_get();
  public static final native int SmokeParams_PRESSURE_WARM_START_get();
  public static final native int SmokeParams_SMOKE_COLOR0_get();
  public static final native int SmokeParams_SMOKE_COLOR1_get();
  public static final native int SmokeParams_SMOKE_COLOR2_get();
  public static final native int SmokeParams_SOURCE_X3_get();
  public static final native int SmokeParams_SOURCE_X4_get();
  public static final native int SmokeParams_SMOKE_COLOR3_get();
  public static final native int SmokeParams_DIRECTION_X0_get();
  public static final native int SmokeParams_DIRECTION_Y0_get();
  public static final native int SmokeParams_SMOKE_COLOR4_get();
  public static final native int SmokeParams_SOURCE_Y0_get();
  public static final native int SmokeParams_SOURCE_Y1_get();
  public static final native int SmokeParams_DIRECTION_X1_get();
  public static final native int SmokeParams_DIRECTION_Y1_get();
  public static final native int SmokeParams_SOURCE_Y4_get();
  public static final native int SmokeParams_SOURCE_Y2_get();
  public static final native int SmokeParams_DIRECTION_X3_get();
  public static final native int SmokeParams_DIRECTION_Y3_get();
  public static final native int SmokeParams_DIRECTION_X2_get();
  public static final native int SmokeParams_DIRECTION_Y2_get();
  public static final native int SmokeParams_SOURCE_Y3_get();
  public static final native int SmokeParams_NUM_PARAMS_get();
  public static final native int SmokeParams_DIRECTION_X4_get();
  public static final native int SmokeParams_DIRECTION_Y4_get();

  static {
    // loadLibrary maps the name to the platform file name, such as libRenneRixJNI.so on Linux or
    // Android, before any native method here can run. If it throws UnsatisfiedLinkError, class
    // initialization fails, and later uses of the class get NoClassDefFoundError.
    System.loadLibrary("RenneRixJNI");
  }
}
