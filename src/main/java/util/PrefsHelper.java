package util;

import android.content.Context;
import android.content.SharedPreferences;

import engine.EngineCore;

/**
 * Opens the private preferences file in which a theme keeps its persisted variables.
 */
public class PrefsHelper {

    public static SharedPreferences getPreferences(Context context, EngineCore engine, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
