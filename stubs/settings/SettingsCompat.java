// Stand-in for the maker's settings compat SDK (settings.SettingsCompat): reads the platform settings tables.
package settings;

import android.content.ContentResolver;

public final class SettingsCompat {
    private SettingsCompat() {
    }

    public static final class Global {
        private Global() {
        }

        public static int getInt(ContentResolver resolver, String name, int def) {
            return android.provider.Settings.Global.getInt(resolver, name, def);
        }
    }
}
