/*
 * Holds two style resource identifiers as static final int constants.
 */
package resourceids;

public final class StyleIds {

    public static final int styleDefault = 2131886119;
    public static final int styleDialog = 2131887356;

}
