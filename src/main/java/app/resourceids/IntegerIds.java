/*
 * Two integer resource id constants, kept as compile-time values.
 */
package app.resourceids;

public final class IntegerIds {
    public static final int integerFirst = 2131755011;
    public static final int integerSecond = 2131755012;
}
