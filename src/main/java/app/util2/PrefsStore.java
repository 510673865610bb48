/*
 * Wraps one named SharedPreferences file together with a single Editor created at construction.
 * Every put calls commit, so the value is written synchronously before the method returns.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(Context context, String name) {
        // Mode 0 keeps the file private to the app.
        prefs = context.getSharedPreferences(name, 0);
        editor = prefs.edit();
    }

    public int getInt(String key, int valueDefault) {
        return prefs.getInt(key, valueDefault);
    }

    public String getString(String key, String valueDefault) {
        return prefs.getString(key, valueDefault);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
}
