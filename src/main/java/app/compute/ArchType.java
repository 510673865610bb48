/*
 * Type-safe enum class of four architecture constants, each with a fixed label for toString and a
 * declaration-order ordinal.
 */
package app.compute;

public final class ArchType {
  public final static ArchType X64 = new ArchType("IC_ARCH_X64");
  public final static ArchType OPENGL = new ArchType("IC_ARCH_OPENGL");
  public final static ArchType VULKAN = new ArchType("IC_ARCH_VULKAN");
  public final static ArchType HEXAGON = new ArchType("IC_ARCH_HEXAGON");

  public final int getOrdinal() {
    return ordinal;
  }

  @Override
  public String toString() {
    return label;
  }

  private ArchType(String label) {
    this.label = label;
    this.ordinal = nextOrdinal++;
  }

  private final String label;
  private final int ordinal;
  private static ArchType[] VALUES = {X64, OPENGL, VULKAN, HEXAGON};
  /**
   * This initializer runs after the four constants have raised the counter to 4, so it resets it
   * to 0; no instance is made after that point.
   */
  private static int nextOrdinal = 0;
}
