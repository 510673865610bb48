/*
 * Holds the fluid simulation's integer values as static constants, read once from RenneRixJNI
 * getters during class initialization. They cover output and simulation sizes, pressure iterations
 * and warm start, bloom, dissipation, curl, splat force, force and dye radii, speed and output.
 */
package app.compute;

import com.rennerix.RenneRixJNI;

/**
 * None of these are compile-time constants, so callers read the field at run time and cannot use
 * them as case labels. A throwing getter aborts initialization of the whole class.
 */
public class FluidsParams {
  public final static int WIDTH = RenneRixJNI.FluidsParams_WIDTH_get();
  public final static int HEIGHT = RenneRixJNI.FluidsParams_HEIGHT_get();
  public final static int SIM_WIDTH = RenneRixJNI.FluidsParams_SIM_WIDTH_get();
  public final static int SIM_HEIGHT = RenneRixJNI.FluidsParams_SIM_HEIGHT_get();
  public final static int PRESSURE_ITERS = RenneRixJNI.FluidsParams_PRESSURE_ITERS_get();
  public final static int BLOOM_ENABLED = RenneRixJNI.FluidsParams_BLOOM_ENABLED_get();
  public final static int BLOOM_THRESHOLD = RenneRixJNI.FluidsParams_BLOOM_THRESHOLD_get();
  public final static int BLOOM_SOFT_KNEE = RenneRixJNI.FluidsParams_BLOOM_SOFT_KNEE_get();
  public final static int DENSITY_DISSIPATION = RenneRixJNI.FluidsParams_DENSITY_DISSIPATION_get();
  public final static int VELOCITY_DISSIPATION = RenneRixJNI.FluidsParams_VELOCITY_DISSIPATION_get();
  public final static int PRESSURE_WARM_START = RenneRixJNI.FluidsParams_PRESSURE_WARM_START_get();
  public final static int CURL_STRENGTH = RenneRixJNI.FluidsParams_CURL_STRENGTH_get();
  public final static int SPLAT_FORCE = RenneRixJNI.FluidsParams_SPLAT_FORCE_get();
  public final static int FORCE_RADIUS = RenneRixJNI.FluidsParams_FORCE_RADIUS_get();
  public final static int DYE_RADIUS = RenneRixJNI.FluidsParams_DYE_RADIUS_get();
  public final static int SPEED = RenneRixJNI.FluidsParams_SPEED_get();
  public final static int OUTPUT = RenneRixJNI.FluidsParams_OUTPUT_get();
  public final static int NUM_PARAMS = RenneRixJNI.FluidsParams_NUM_PARAMS_get();
}
