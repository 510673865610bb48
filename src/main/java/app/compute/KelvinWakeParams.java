/*
 * Publishes the Kelvin wake effect's integer values as static constants, each loaded once from a
 * RenneRixJNI getter when the class initializes. They cover ripple buffer size and shrink,
 * amplitude and its minimum, water surface height, vertical factor, refractive index, ripple speed
 * and duration, degrade and fade settings, state and output.
 */
package app.compute;

import com.rennerix.RenneRixJNI;

/**
 * The values stay fixed for as long as the class is loaded. A getter failure surfaces as
 * ExceptionInInitializerError on first use.
 */
public class KelvinWakeParams {
  public final static int RIPPLE_BUFF_WIDTH = RenneRixJNI.KelvinWakeParams_RIPPLE_BUFF_WIDTH_get();
  public final static int RIPPLE_BUFF_HEIGHT = RenneRixJNI.KelvinWakeParams_RIPPLE_BUFF_HEIGHT_get();
  public final static int RIPPLE_BUFF_SHRINK = RenneRixJNI.KelvinWakeParams_RIPPLE_BUFF_SHRINK_get();
  public final static int AMPLITUDE = RenneRixJNI.KelvinWakeParams_AMPLITUDE_get();
  public final static int WATER_SURFACE_HEIGHT = RenneRixJNI.KelvinWakeParams_WATER_SURFACE_HEIGHT_get();
  public final static int VERTICAL_FACTOR = RenneRixJNI.KelvinWakeParams_VERTICAL_FACTOR_get();
  public final static int MIN_AMPLITUDE = RenneRixJNI.KelvinWakeParams_MIN_AMPLITUDE_get();
  public final static int REFRACTIVE_INDEX = RenneRixJNI.KelvinWakeParams_REFRACTIVE_INDEX_get();
  public final static int RIPPLE_SPEED = RenneRixJNI.KelvinWakeParams_RIPPLE_SPEED_get();
  public final static int DEGRADE_FACTOR = RenneRixJNI.KelvinWakeParams_DEGRADE_FACTOR_get();
  public final static int RIPPLE_DURATION = RenneRixJNI.KelvinWakeParams_RIPPLE_DURATION_get();
  public final static int FADE_DURATION = RenneRixJNI.KelvinWakeParams_FADE_DURATION_get();
  public final static int FADE_FACTOR = RenneRixJNI.KelvinWakeParams_FADE_FACTOR_get();
  public final static int STATE = RenneRixJNI.KelvinWakeParams_STATE_get();
  public final static int OUTPUT = RenneRixJNI.KelvinWakeParams_OUTPUT_get();
  /**
   * Loaded last, so it is read only after every other getter has succeeded.
   */
  public final static int NUM_PARAMS = RenneRixJNI.KelvinWakeParams_NUM_PARAMS_get();
}
