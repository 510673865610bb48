/*
 * Holds a single public int constant named resourceId.
 */
package app.resources;

public final class ResourceIdsAlt {
    public static final int resourceId = 2131886561;
}
