/*
 * Three layout resource id constants referenced by name from other code.
 */
package app.resourceids;

public final class LayoutIds {
    public static final int layoutFirst = 2130903044;
    public static final int layoutSecond = 2130903049;
    public static final int layoutThird = 2130903051;
}
