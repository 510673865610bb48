/*
 * Holds one integer resource identifier as a compile-time constant for lookup.
 */
package app.resource;

public final class ResourceIdBlockTwo {
    public static final int resourceId = 2131231251;
}
