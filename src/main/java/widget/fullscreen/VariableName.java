/*
 * Splits a dotted variable name at its first dot into an optional scope and a key.
 */
package widget.fullscreen;

import android.text.TextUtils;
import com.heytap.widgetengine.util.WeLog;

public class VariableName {
    private String scope;
    private String key;

    public VariableName(String name) {
        // E.g. "a.b.c" gives scope "a" and key "b.c"; "abc." gives an empty key, which is logged
        // but still kept.
        int pos = name.indexOf('.');
        if (pos == -1) {
            this.scope = null;
            this.key = name;
        } else {
            this.scope = name.substring(0, pos);
            this.key = name.substring(pos + 1);
        }
        if (TextUtils.isEmpty(key)) {
            WeLog.error("Variable", "invalid variable name:" + name);
        }
    }

    public String getScope() {
        return this.scope;
    }

    public String getKey() {
        return this.key;
    }
}
