/*
 * Holds attribute identifier arrays and index constants 0 to 3 that name positions in them;
 * widgetAttrs has two entries, so only indexes 0 and 1 fit it.
 */
package resourceids;

public final class StyleableIds {

    public static final int indexFirst = 0;
    public static final int indexFourth = 3;
    public static final int indexSecond = 1;
    public static final int indexThird = 2;
    public static final int[] layoutAttrs = { 2130969018, 2130969279, 2130969531, 2130970222 };
    public static final int[] widgetAttrs = { 16843465, 2130970353 };

}
