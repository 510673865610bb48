/*
 * Singleton whose private constructor leaves INSTANCE as its only instance, printing itself as the
 * text kotlin.Unit.
 */
package lanvinia;

public final class UnitObject {
    public static final UnitObject INSTANCE = new UnitObject();

    @Override
    public String toString() {
        return "kotlin.Unit";
    }

    private UnitObject() {
    }
}
