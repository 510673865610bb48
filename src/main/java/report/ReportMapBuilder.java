package report;

import java.util.HashMap;
import java.util.Map;

/**
 * The event map of a technical report: its code and message.
 */
public class ReportMapBuilder {
    public static Map<String, String> build(String code, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("msg", message);
        return map;
    }
}
