// Stand-in for the maker's statistics SDK event (effect.EffectConfig): holds what an event says.
package effect;

import android.content.Context;

import java.util.Map;

/** One statistics event. */
public class EffectConfig {
    public final Context context;
    public String eventId;
    public String eventName;
    public Map<String, String> params;
    public String moduleId;
    public String packageName;
    public String appName;
    public String versionName;

    public EffectConfig(Context context) {
        this.context = context;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
