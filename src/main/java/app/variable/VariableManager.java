/*
 * Registry mapping variable names to Variable2 objects, plus a separate table of string values.
 * getValue, setValue, setPersistedValue and addListener create a variable on first use, so reading
 * or listening to an unknown name registers an empty variable. addListener and getValue first
 * replace a name that ConditionUtils.isScaled flags with the non-empty string found for it through
 * context.getVariables().getStringValue. Each method except getVariable synchronizes on the map it
 * touches.
 */
package app.variable;

import android.text.TextUtils;

import java.util.HashMap;

import engine.EngineApi;
import util.ConditionUtils;

// 变量
public class VariableManager {
    private EngineApi context = null;
    private HashMap<String, Variable2> variables = new HashMap<>();
    private HashMap<String, String> stringValues = new HashMap<>();
    public static int instanceCount = 0;

    public VariableManager(EngineApi context) {
        this.context = context;
    }

    public void putStringValue(String key, String value) {
        synchronized (stringValues) {
            stringValues.put(key, value);
        }
    }

    /**
     * The first registration of a name wins, and later variables with the same name are ignored.
     */
    public void addVariable(Variable2 variable) {
        synchronized (variables) {
            if (variables.get(variable.getName()) == null)
                variables.put(variable.getName(), variable);
        }
    }

    public void addListener(String name, VariableListener listener) {
        if (ConditionUtils.isScaled(name, context.getScale())) {
            String tmp = context.getVariables().getStringValue(name);
            if (!TextUtils.isEmpty(tmp)) {
                name = tmp;
            }
        }
        synchronized (variables) {
            Variable2 variable = variables.get(name);
            if (variable == null) {
                variable = new Variable2(context, name);
                // Calling addVariable while already holding the variables lock is allowed because
                // Java monitors are reentrant.
                addVariable(variable);
            }
            variable.addListener(listener);
        }
    }

    public String getStringValue(String key) {
        synchronized (stringValues) {
            return stringValues.get(key);
        }
    }

    public String getValue(String name) {
        if (ConditionUtils.isScaled(name, context.getScale())) {
            String tmp = context.getVariables().getStringValue(name);
            if (!TextUtils.isEmpty(tmp)) {
                name = tmp;
            }
        }

        synchronized (variables) {
            Variable2 variable = variables.get(name);
            if (variable == null) {
                variable = new Variable2(context, name);
                addVariable(variable);
            }
            return variable.getValue();
        }
    }

    /**
     * Unlike getValue, this does not create anything and returns null for an unknown name.
     */
    public Variable2 getVariable(String name) {
        return variables.get(name);
    }

    /**
     * Only the variable map is emptied; stringValues keeps its entries.
     */
    public void clear() {
        synchronized (variables) {
            variables.clear();
        }
    }

    public void setValue(String name, String input) {
        synchronized (variables) {
            Variable2 variable = variables.get(name);
            if (variable == null) {
                variable = new Variable2(context, name);
                addVariable(variable);
            }
            variable.setValue(input);
        }
    }

    public void setPersistedValue(String name, String value) {
        synchronized (variables) {
            Variable2 variable = variables.get(name);
            if (variable == null) {
                variable = new Variable2(context, name);
                addVariable(variable);
            }
            // The variable is marked persistent before the value is set, so setValue writes it to
            // storage.
            variable.setPersist(true);
            variable.setValue(value);
        }
    }
}
