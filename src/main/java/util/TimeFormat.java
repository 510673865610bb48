package util;

/**
 * Formats clock fields for the time variables.
 */
public class TimeFormat {

    /** Two digits at least: 5 gives "05", 12 gives "12". */
    public static String format(int value) {
        return value < 10 && value >= 0 ? "0" + value : "" + value;
    }
}
