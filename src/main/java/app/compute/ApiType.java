/*
 * Type-safe enum class of five API-kind constants. Each instance carries a label returned by
 * toString and a zero-based ordinal assigned by its private constructor.
 */
package app.compute;

public final class ApiType {
  public final static ApiType SPIRV = new ApiType("IC_API_SPIRV");
  public final static ApiType LLVM = new ApiType("IC_API_LLVM");
  public final static ApiType CPP = new ApiType("IC_API_CPP");
  public final static ApiType GLSL_COMP = new ApiType("IC_API_GLSL_COMP");
  public final static ApiType GLSL = new ApiType("IC_API_GLSL");

  public final int getOrdinal() {
    return ordinal;
  }

  @Override
  public String toString() {
    return label;
  }

  private ApiType(String label) {
    this.label = label;
    this.ordinal = nextOrdinal++;
  }

  private final String label;
  private final int ordinal;
  /**
   * Built after the constants, so VALUES[i].getOrdinal() equals i for each entry.
   */
  private static ApiType[] VALUES = {SPIRV, LLVM, CPP, GLSL_COMP, GLSL};
  private static int nextOrdinal = 0;
}
