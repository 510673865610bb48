package report;

import java.util.Map;

import memory.MemoryStat;

/**
 * Where the monitor hands what it reports: business events, memory exceptions, caught exceptions and
 * method times. isEnable() false drops them.
 */
public interface ReportDelegate {
    void report(String event, Map<String, String> params);

    void reportMemoryException(String place, MemoryStat before, MemoryStat after);

    void reportException(Throwable t);

    void reportTime(String event, long totalTime);

    boolean isEnable();
}
