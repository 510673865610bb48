/*
 * Three dimension resource id constants, used by name instead of raw numbers.
 */
package app.resourceids;

public final class DimenIds {
    public static final int dimenFirst = 2131034115;
    public static final int dimenSecond = 2131034118;
    public static final int dimenThird = 2131034119;
}
