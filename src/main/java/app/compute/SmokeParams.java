/*
 * Holds the ids of the native smoke simulation's parameters. Each id is read from a native getter
 * once, when the class is first initialised, so the ids stay fixed for the rest of the process.
 * Callers index parameters with these ids rather than fixed numbers.
 */
package app.compute;

import com.rennerix.RenneRixJNI;

/**
 * Parameter ids of the native "smoke" algorithm, fetched from the native library like the other
 * *Params classes. The *_BASE ids are the first of a run: source, direction and colour i use
 * BASE + i.
 */
public class SmokeParams {
  public final static int OUTPUT = RenneRixJNI.SmokeParams_OUTPUT_get();
  public final static int WIDTH = RenneRixJNI.SmokeParams_WIDTH_get();
  public final static int HEIGHT = RenneRixJNI.SmokeParams_HEIGHT_get();
  public final static int SIM_WIDTH = RenneRixJNI.SmokeParams_SIM_WIDTH_get();
  public final static int SIM_HEIGHT = RenneRixJNI.SmokeParams_SIM_HEIGHT_get();
  public final static int CURL_STRENGTH = RenneRixJNI.SmokeParams_CURL_STRENGTH_get();
  public final static int VELOCITY_DISSIPATION = RenneRixJNI.SmokeParams_VELOCITY_DISSIPATION_get();
  public final static int DENSITY_DISSIPATION = RenneRixJNI.SmokeParams_DENSITY_DISSIPATION_get();
  public final static int DYE_RADIUS = RenneRixJNI.SmokeParams_DYE_RADIUS_get();
  public final static int PRESSURE_ITERS = RenneRixJNI.SmokeParams_PRESSURE_ITERS_get();
  public final static int SPLAT_FORCE = RenneRixJNI.SmokeParams_SPLAT_FORCE_get();
  public final static int FORCE_RADIUS = RenneRixJNI.SmokeParams_FORCE_RADIUS_get();
  public final static int SPEED = RenneRixJNI.SmokeParams_SPEED_get();
  /**
   * STOP takes its id from the stopped-state getter.
   */
  public final static int STOP = RenneRixJNI.SmokeParams_STOPPED_STATE_get();
  public final static int PRESSURE_WARM_START = RenneRixJNI.SmokeParams_PRESSURE_WARM_START_get();
  /**
   * Source i's x id is SMOKE_SOURCES_X_BASE + i, so source 2 uses the base plus 2. The y,
   * direction and colour bases below work the same way.
   */
  public final static int SMOKE_SOURCES_X_BASE = RenneRixJNI.SmokeParams_SOURCE_X0_get();
  public final static int SMOKE_SOURCES_Y_BASE = RenneRixJNI.SmokeParams_SOURCE_Y0_get();
  public final static int SMOKE_DIRECTIONS_X_BASE = RenneRixJNI.SmokeParams_DIRECTION_X0_get();
  public final static int SMOKE_DIRECTIONS_Y_BASE = RenneRixJNI.SmokeParams_DIRECTION_Y0_get();
  /**
   * Colour i's id is this base plus i.
   */
  public final static int SMOKE_BUFFERS_BASE = RenneRixJNI.SmokeParams_SMOKE_COLOR0_get();
  public final static int NUM_PARAMS = RenneRixJNI.SmokeParams_NUM_PARAMS_get();
}
