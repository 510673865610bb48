// Stand-in for the device maker's feature registry (com.oplus.content.OplusFeatureConfigManager): answers from the package manager's system features.
package com.oplus.content;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * Asks the PackageManager of the current application, found through ActivityThread by reflection;
 * with no application, every feature reads as absent.
 */
public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String name) {
        Application app = currentApplication();
        if (app == null) {
            return false;
        }
        PackageManager pm = app.getPackageManager();
        return pm.hasSystemFeature(name);
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
