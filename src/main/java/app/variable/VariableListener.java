package app.variable;

/**
 * Told each time a variable receives a new value.
 */
public interface VariableListener {

    void onVariableChanged(String name, String value);
}
