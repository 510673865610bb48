/*
 * Two attribute resource id constants, named as the start and end of a range.
 */
package app.resourceids;

public final class AttrIds {
    public static final int attrStart = 2130772005;
    public static final int attrEnd = 2130772025;
}
