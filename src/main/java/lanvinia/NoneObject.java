/*
 * Marker singleton whose private constructor leaves INSTANCE as its only instance.
 */
package lanvinia;

public final class NoneObject {
    public static final NoneObject INSTANCE = new NoneObject();

    private NoneObject() {
    }
}
