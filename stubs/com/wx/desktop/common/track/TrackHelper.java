// Stand-in for the maker's statistics SDK of the render-design scene (com.wx.desktop.common.track.TrackHelper),
// which uploads events to its servers; here each technical record goes to the log.
package com.wx.desktop.common.track;

import android.util.Log;

import java.util.Map;

public class TrackHelper {
    private static final TrackHelper INSTANCE = new TrackHelper();

    public static TrackHelper getInstance() {
        return INSTANCE;
    }

    public void commonTechRecord(Map<String, String> event) {
        Log.i("TrackHelper", "commonTechRecord " + event);
    }
}
