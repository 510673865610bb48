/*
 * Logs the file path, then passes the event map to the shared TrackHelper instance. Any Throwable
 * from tracking, including errors, is caught and logged, so reportCommonTech never throws to its
 * caller.
 */
package app.util2;

import com.wx.desktop.common.track.TrackHelper;

import java.util.Map;

public class TrackConfigHelper {
    public static void reportCommonTech(Map<String, String> event, String filePath) {
        try {
            LogUtils.logDebugTagged("ConfigTrackHelper", filePath);
            TrackHelper.getInstance().commonTechRecord(event);
        } catch (Throwable e) {
            LogUtils.logDebugTagged("ConfigTrackHelper", "commonTechRecord error is = " + e.getMessage());
        }
    }
}
