/*
 * Holds one error report for the caller to pass on: the crash type and error level are fixed when
 * the event is built, while the other three fields are filled in afterwards through setters.
 */
package report;

/**
 * One theme error for StatisticsUtils.reportThemeError: its type and level, a sub-type, a
 * description and, for crashes, an exception type.
 */
public class StatisticEvent {
    private final CrashType type;
    private final ErrorLevel level;
    /**
     * These three fields are mutable and stay null until their setters run, so anything reading
     * the event must allow for null.
     */
    private String subType;
    private String desc;
    private String exceptionType;

    public StatisticEvent(CrashType type, ErrorLevel level) {
        this.type = type;
        this.level = level;
    }

    public CrashType getType() {
        return type;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }
}
