/*
 * Declares the engine services that collaborators can call: plugin lookup by name, variable writes
 * and listeners, the scheduler, frame rate and scale, parse state, the Android context, stored
 * strings and the map of parsed elements, plus dependency registration that may be refused.
 */
package engine;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;

import element.ParseElement;
import element.Plugin;

import schedule.Scheduler;

import app.variable.VariableListener;
import app.variable.VariableManager;

public interface EngineApi {

    Plugin getPlugin(String name);

    void addVariableListener(String variableName, VariableListener listener);

    void updateVariable(String variableName, String newValue);

    void setVariableAsync(String variableName, String newValue);

    VariableManager getVariables();

    Scheduler getCallbacks();

    long getFrameRate();

    boolean addDependency(String owner, HashSet<String> dependencies);

    boolean isParseEnded();

    Context getContext();

    String getStoredString(String name);

    void putStoredString(String name, String value);

    HashMap<String, ParseElement> getElements();

    float getScale();

    float getDefaultScale();

}
