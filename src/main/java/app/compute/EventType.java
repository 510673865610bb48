/*
 * Type-safe enum class of seven event kinds: press, release and motion, plus four user slots. Each
 * exposes a label through toString and an ordinal through getOrdinal.
 */
package app.compute;

public final class EventType {
  public final static EventType PRESS = new EventType("IC_EV_TYPE_PRESS");
  public final static EventType RELEASE = new EventType("IC_EV_TYPE_RELEASE");
  public final static EventType MOTION = new EventType("IC_EV_TYPE_MOTION");
  public final static EventType USER1 = new EventType("IC_EV_TYPE_USER1");
  public final static EventType USER2 = new EventType("IC_EV_TYPE_USER2");
  public final static EventType USER3 = new EventType("IC_EV_TYPE_USER3");
  public final static EventType USER4 = new EventType("IC_EV_TYPE_USER4");

  public final int getOrdinal() {
    return ordinal;
  }

  @Override
  public String toString() {
    return label;
  }

  private EventType(String label) {
    this.label = label;
    // Post-increment gives ordinals in field order, PRESS 0 to USER4 6. nextOrdinal still holds
    // its default 0 here, because its own initializer runs later.
    this.ordinal = nextOrdinal++;
  }

  private final String label;
  private final int ordinal;
  private static EventType[] VALUES = {PRESS, RELEASE, MOTION, USER1, USER2, USER3, USER4};
  private static int nextOrdinal = 0;
}
