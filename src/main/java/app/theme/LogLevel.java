/*
 * Maps three log severities to fixed integer codes returned by getValue, from 1 for FATAL through
 * 3 for NORMAL.
 */
package app.theme;

/**
 * 日志级别
 */
public enum LogLevel {
    FATAL(1),
    WARNING(2),
    NORMAL(3);

    private final int value;

    private LogLevel(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
