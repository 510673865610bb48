/*
 * Binds one numeric variable name to a shared Variables store, reading it as a number and writing
 * it under a group fixed at construction.
 */
package widget.fullscreen;

public class DoubleVariable extends VariableNames<Double> {

    private final String name;
    private final String group;
    private Variables store;

    public DoubleVariable(String key, Variables store, String group) {
        this.store = store;
        this.name = key;
        this.group = group;
    }

    /**
     * keep true stores under group "0", false under group "1".
     */
    public DoubleVariable(String key, Variables store, boolean keep) {
        this(key, store, keep ? "0" : "1");
    }

    /**
     * Scoped names are joined with dots turned to underscores, e.g. scope "a.b" and key "c.d" give
     * "a_b.c_d".
     */
    public DoubleVariable(String scope, String key, Variables store, String group) {
        this(joinName(scope, key, false), store, group);
    }

    public DoubleVariable(String scope, String key, Variables store, boolean keep) {
        this(joinName(scope, key, false), store, keep ? "0" : "1");
    }

    public boolean exists() {
        return this.store.containsNumber(this.name);
    }

    public Double getDouble() {
        return this.store.getNumber(this.name);
    }

    public void setDouble(double v) {
        setDoubleValue(v);
    }

    public void setDoubleValue(Double v) {
        // A null value is dropped, leaving any stored number unchanged.
        if (v != null) {
            this.store.putDouble(this.name, v, group);
        }
    }
}
