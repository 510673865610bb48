/*
 * Crash categories for reports, each mapped by getValue to a fixed integer code from 0 to 8.
 */
package report;

public enum CrashType {
    DEFAULT(0),
    UNZIP(1),
    DATA(2),
    INTERACT(3),
    SCRIPT(4),
    CRASH_JAVA(5),
    CRASH_NATIVE(6),
    ANR(7),
    RESOURCE(8);

    private final int value;

    CrashType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
