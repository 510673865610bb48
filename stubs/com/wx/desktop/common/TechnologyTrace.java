// Stand-in for the maker's technical-trace SDK of the render-design scene (com.wx.desktop.common.TechnologyTrace):
// builds the event map of a wallpaper error (its code and message) that the statistics stand-in logs.
package com.wx.desktop.common;

import java.util.HashMap;
import java.util.Map;

public class TechnologyTrace {
    public static Map<String, String> setWallpaperError(String errorCode, String errorMsg) {
        Map<String, String> event = new HashMap<>();
        event.put("event", "wallpaper_error");
        event.put("error_code", errorCode);
        event.put("error_msg", errorMsg);
        return event;
    }
}
