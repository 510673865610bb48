/*
 * Defines a closed set of four acceleration-kind constants as a type-safe enum class. Each
 * instance pairs a fixed label string, returned by toString, with an ordinal returned by
 * getOrdinal.
 */
package app.compute;

public final class AccelType {
  public final static AccelType NONE = new AccelType("IC_ACCEL_NONE");
  public final static AccelType TAICHI = new AccelType("IC_ACCEL_TAICHI");
  public final static AccelType HALIDE = new AccelType("IC_ACCEL_HALIDE");
  public final static AccelType ADRENO_FME = new AccelType("IC_ACCEL_ADRENO_FME");

  public final int getOrdinal() {
    return ordinal;
  }

  @Override
  public String toString() {
    return label;
  }

  private AccelType(String label) {
    this.label = label;
    // Ordinals follow declaration order, from NONE at 0 through ADRENO_FME at 3.
    this.ordinal = nextOrdinal++;
  }

  private final String label;
  private final int ordinal;
  private static AccelType[] VALUES = {NONE, TAICHI, HALIDE, ADRENO_FME};
  private static int nextOrdinal = 0;
}
