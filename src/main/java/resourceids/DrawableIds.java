/*
 * Holds three drawable resource identifiers as static final int constants.
 */
package resourceids;

public final class DrawableIds {

    public static final int iconBack = 2131231334;
    public static final int iconClose = 2131231389;
    public static final int iconMenu = 2131231368;

}
