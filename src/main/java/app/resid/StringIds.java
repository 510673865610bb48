/*
 * Holds two named integer constants whose values differ by one.
 */
package app.resid;

public final class StringIds {
    public static final int summaryId = 0x7f1204c8;
    public static final int titleId = 0x7f1204c7;
}
