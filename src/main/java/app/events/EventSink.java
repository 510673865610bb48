/*
 * Receives name and value notifications when a variable is changed, removed or set.
 */
package app.events;

public interface EventSink {
    void onVariableChanged(String name, String value);

    void onVariableRemoved(String name, String value);

    void onVariableSet(String name, String value);
}
