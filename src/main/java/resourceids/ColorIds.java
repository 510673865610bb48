/*
 * Holds four color resource identifiers as static final ints, which are inlined wherever they are
 * referenced.
 */
package resourceids;

public final class ColorIds {

    public static final int colorAccent = 2131100866;
    public static final int colorBackground = 2131100877;
    public static final int colorDivider = 2131100867;
    public static final int colorPrimary = 2131100857;

}
