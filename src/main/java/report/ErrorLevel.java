/*
 * Report severity levels with integer codes, from 1 for FATAL to 3 for NORMAL.
 */
package report;

public enum ErrorLevel {
    FATAL(1),
    WARNING(2),
    NORMAL(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
