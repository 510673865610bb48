/*
 * Holds three string resource identifiers as static final int constants.
 */
package resourceids;

public final class StringIds {

    public static final int stringHint = 2131492963;
    public static final int stringSubtitle = 2131492962;
    public static final int stringTitle = 2131492961;

}
