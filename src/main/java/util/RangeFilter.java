/*
 * Keeps an integer code only if it is in 1–3, 5–10, 12, 19 or 31–37, and returns 0 otherwise; for
 * example 4, 11 and 38 all become 0.
 */
package util;

public class RangeFilter {

    public static int filterCode(int param) {
        if ((1 <= param && param <= 3) || (5 <= param && param <= 10) || param == 12 ||
                param == 19 || (31 <= param && param <= 37)) {
            return param;
        }
        return 0;
    }
}
