/*
 * Enumerates error report categories, each with a fixed integer code from 0 for DEFAULT to 8 for
 * RESOURCE, read through getValue.
 */
package app.theme;

/**
 * 错误类型
 */
public enum ReportType {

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

    private ReportType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

}
