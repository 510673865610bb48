// Stand-in for the device maker's statistics SDK event (apm.EffectConfig), handed to track.TrackApi.reportApm:
// holds what the caller sets.
package apm;

import android.content.Context;

import java.util.Map;

public class EffectConfig {
    private final String sender;
    private String logTag;
    private String eventId;
    private Map<String, String> logMap;
    private String appId;
    private String packageName;
    private String module;
    private String versionName;

    public EffectConfig(Context context) {
        sender = context.getPackageName();
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setLogMap(Map<String, String> logMap) {
        this.logMap = logMap;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        return sender + " " + appId + "/" + logTag + " " + eventId + " " + logMap + " (" + packageName + " "
                + module + " " + versionName + ")";
    }
}
