/*
 * Exposes the fireworks effect's named integer values as static constants, each fetched once from
 * a RenneRixJNI getter when the class is first initialized. The groups cover canvas and effect
 * shape size, style and colors, effect count, size, speed and duration, bloom, rocket color,
 * particles, trail, flash, delay, touch drawing, ten effect shapes, ten effect color sets, output
 * and stopped state. The values come from method calls, so whatever those getters depend on must
 * be ready before any field here is first read.
 */
package app.compute;

import com.rennerix.RenneRixJNI;

/**
 * These static finals are set by method calls rather than being compile-time constants. They are
 * not inlined into callers and cannot serve as switch case labels.
 */
public class FireworksParams {
  /**
   * Initializers run in field order. If any getter throws, class initialization fails with
   * ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError.
   */
  public final static int WIDTH = RenneRixJNI.FireworksParams_WIDTH_get();
  public final static int HEIGHT = RenneRixJNI.FireworksParams_HEIGHT_get();
  public final static int EFFECT_SHAPE_WIDTH = RenneRixJNI.FireworksParams_EFFECT_SHAPE_WIDTH_get();
  public final static int EFFECT_SHAPE_HEIGHT = RenneRixJNI.FireworksParams_EFFECT_SHAPE_HEIGHT_get();
  public final static int STYLE = RenneRixJNI.FireworksParams_STYLE_get();
  public final static int COLOR_TYPE = RenneRixJNI.FireworksParams_COLOR_TYPE_get();
  public final static int COLOR_COUNT = RenneRixJNI.FireworksParams_COLOR_COUNT_get();
  public final static int EFFECT_COUNT = RenneRixJNI.FireworksParams_EFFECT_COUNT_get();
  public final static int EFFECT_SIZE = RenneRixJNI.FireworksParams_EFFECT_SIZE_get();
  public final static int EFFECT_SPEED = RenneRixJNI.FireworksParams_EFFECT_SPEED_get();
  public final static int EFFECT_DURATION = RenneRixJNI.FireworksParams_EFFECT_DURATION_get();
  public final static int BLOOM_ENABLED = RenneRixJNI.FireworksParams_BLOOM_ENABLED_get();
  public final static int BLOOM_THRESHOLD = RenneRixJNI.FireworksParams_BLOOM_THRESHOLD_get();
  public final static int BLOOM_INTENSITY = RenneRixJNI.FireworksParams_BLOOM_INTENSITY_get();
  public final static int ROCKET_COLOR = RenneRixJNI.FireworksParams_ROCKET_COLOR_get();
  public final static int PARTICLES_PER_EFFECT = RenneRixJNI.FireworksParams_PARTICLES_PER_EFFECT_get();
  public final static int PARTICLE_SIZE = RenneRixJNI.FireworksParams_PARTICLE_SIZE_get();
  public final static int PARTICLE_GRAVITY = RenneRixJNI.FireworksParams_PARTICLE_GRAVITY_get();
  public final static int TRAIL_LENGTH = RenneRixJNI.FireworksParams_TRAIL_LENGTH_get();
  public final static int FLASH_INTENSITY = RenneRixJNI.FireworksParams_FLASH_INTENSITY_get();
  public final static int FLASH_DURATION = RenneRixJNI.FireworksParams_FLASH_DURATION_get();
  public final static int DELAY = RenneRixJNI.FireworksParams_DELAY_get();
  public final static int TOUCH_DRAW = RenneRixJNI.FireworksParams_TOUCH_DRAW_get();
  /**
   * The ten shape entries are separate fields, not an array. Code that indexes by effect number
   * must map 0 to EFFECT_SHAPE0, 1 to EFFECT_SHAPE1, and so on.
   */
  public final static int EFFECT_SHAPE0 = RenneRixJNI.FireworksParams_EFFECT_SHAPE0_get();
  public final static int EFFECT_SHAPE1 = RenneRixJNI.FireworksParams_EFFECT_SHAPE1_get();
  public final static int EFFECT_SHAPE2 = RenneRixJNI.FireworksParams_EFFECT_SHAPE2_get();
  public final static int EFFECT_SHAPE3 = RenneRixJNI.FireworksParams_EFFECT_SHAPE3_get();
  public final static int EFFECT_SHAPE4 = RenneRixJNI.FireworksParams_EFFECT_SHAPE4_get();
  public final static int EFFECT_SHAPE5 = RenneRixJNI.FireworksParams_EFFECT_SHAPE5_get();
  public final static int EFFECT_SHAPE6 = RenneRixJNI.FireworksParams_EFFECT_SHAPE6_get();
  public final static int EFFECT_SHAPE7 = RenneRixJNI.FireworksParams_EFFECT_SHAPE7_get();
  public final static int EFFECT_SHAPE8 = RenneRixJNI.FireworksParams_EFFECT_SHAPE8_get();
  public final static int EFFECT_SHAPE9 = RenneRixJNI.FireworksParams_EFFECT_SHAPE9_get();
  /**
   * Same layout as the shape entries: EFFECT_COLORS0 through EFFECT_COLORS9 are ten independent
   * values, each read by its own getter.
   */
  public final static int EFFECT_COLORS0 = RenneRixJNI.FireworksParams_EFFECT_COLORS0_get();
  public final static int EFFECT_COLORS1 = RenneRixJNI.FireworksParams_EFFECT_COLORS1_get();
  public final static int EFFECT_COLORS2 = RenneRixJNI.FireworksParams_EFFECT_COLORS2_get();
  public final static int EFFECT_COLORS3 = RenneRixJNI.FireworksParams_EFFECT_COLORS3_get();
  public final static int EFFECT_COLORS4 = RenneRixJNI.FireworksParams_EFFECT_COLORS4_get();
  public final static int EFFECT_COLORS5 = RenneRixJNI.FireworksParams_EFFECT_COLORS5_get();
  public final static int EFFECT_COLORS6 = RenneRixJNI.FireworksParams_EFFECT_COLORS6_get();
  public final static int EFFECT_COLORS7 = RenneRixJNI.FireworksParams_EFFECT_COLORS7_get();
  public final static int EFFECT_COLORS8 = RenneRixJNI.FireworksParams_EFFECT_COLORS8_get();
  public final static int EFFECT_COLORS9 = RenneRixJNI.FireworksParams_EFFECT_COLORS9_get();
  public final static int OUTPUT = RenneRixJNI.FireworksParams_OUTPUT_get();
  public final static int STOPPED_STATE = RenneRixJNI.FireworksParams_STOPPED_STATE_get();
  /**
   * Read last, like the rest, from its own getter; nothing here ties it to the number of fields
   * above.
   */
  public final static int NUM_PARAMS = RenneRixJNI.FireworksParams_NUM_PARAMS_get();
}
