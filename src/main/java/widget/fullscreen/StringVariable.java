/*
 * Binds one text variable name to a shared Variables store; reads fall back to the numeric entry
 * of the same name, and writes go to the string side under a group fixed at construction.
 */
package widget.fullscreen;

import com.heytap.widgetengine.util.AppUtils;
import com.heytap.widgetengine.util.WeLog;

public class StringVariable extends VariableNames<String> {

    private final String name;
    private final Variables store;
    private final String group;

    public StringVariable(String key, Variables store, String group) {
        this.store = store;
        this.name = key;
        this.group = group;
    }

    public StringVariable(String key, Variables store, boolean keep) {
        this(key, store, keep ? "0" : "1");
    }

    public StringVariable(String scope, String key, Variables store, String group) {
        this(joinName(scope, key, false), store, group);
    }

    public StringVariable(String scope, String key, Variables store, boolean keep) {
        this(joinName(scope, key, false), store, keep ? "0" : "1");
    }

    /**
     * Checks only the string side, so this can be false while getString still returns a value from
     * the number side.
     */
    public boolean exists() {
        return this.store.containsString(this.name);
    }

    public String getString() {
        String v = this.store.getString(this.name);
        if (v == null) {
            WeLog.debug("Variables", name + " getString not match, try getNumaber");
            // Fallback: a stored number is turned into text with AppUtils.doubleToPlainString; if
            // neither side has the name, null is returned.
            Double dv = this.store.getNumber(this.name);
            if (dv != null) v = AppUtils.doubleToPlainString(dv);
        }
        return v;
    }

    public void setString(String v) {
        // Null is ignored rather than stored.
        if (v != null) {
            this.store.putString(this.name, v, group);
        }
    }
}
