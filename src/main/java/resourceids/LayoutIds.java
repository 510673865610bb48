/*
 * Holds a single layout resource identifier as a static final constant.
 */
package resourceids;

public final class LayoutIds {

    public static final int layoutMain = 2131361885;

}
