// Stand-in for the device maker's statistics SDK (track.TrackApi), which uploads events to the maker's
// servers: here each event is written to the log (tag "TrackApi") instead; statistics are on once init ran.
package track;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import apm.EffectConfig;

public class TrackApi {
    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isEnabled(Context context) {
        return appContext != null;
    }

    public static void onCommon(Context context, String appId, String eventId, Map<String, String> logMap) {
        Log.i("TrackApi", "common " + appId + " " + eventId + " " + logMap);
    }

    public static void reportApm(EffectConfig config) {
        Log.i("TrackApi", "apm " + config);
    }
}
