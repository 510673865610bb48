/*
 * Holds one integer resource identifier as a static final constant.
 */
package resourceids;

public final class AttrIds {

    public static final int attrOrientation = 2130969259;

}
