/*
 * Two view resource id constants, referenced by name instead of raw ids.
 */
package app.resourceids;

public final class ViewIds {
    public static final int viewFirst = 2131296448;
    public static final int viewSecond = 2131296506;
}
