/*
 * Exposes one integer constant, fixed once in the static initializer.
 */
package weather3;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131167204;
    }
}
