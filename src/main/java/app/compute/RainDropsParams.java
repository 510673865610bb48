/*
 * Gives the rain drops effect's integer values as static constants, read from RenneRixJNI getters
 * at class initialization. They cover background and mask buffers, width, height, delay, speed,
 * density, size and output.
 */
package app.compute;

import com.rennerix.RenneRixJNI;

/**
 * Like the other parameter holders, these are not compile-time constants.
 */
public class RainDropsParams {
  public final static int BG_BUFFER = RenneRixJNI.RainDropsParams_BG_BUFFER_get();
  public final static int MASK_BUFFER = RenneRixJNI.RainDropsParams_MASK_BUFFER_get();
  public final static int WIDTH = RenneRixJNI.RainDropsParams_WIDTH_get();
  public final static int HEIGHT = RenneRixJNI.RainDropsParams_HEIGHT_get();
  public final static int DELAY = RenneRixJNI.RainDropsParams_DELAY_get();
  public final static int SPEED = RenneRixJNI.RainDropsParams_SPEED_get();
  public final static int DENSITY = RenneRixJNI.RainDropsParams_DENSITY_get();
  public final static int SIZE = RenneRixJNI.RainDropsParams_SIZE_get();
  public final static int OUTPUT = RenneRixJNI.RainDropsParams_OUTPUT_get();
  public final static int NUM_PARAMS = RenneRixJNI.RainDropsParams_NUM_PARAMS_get();
}
