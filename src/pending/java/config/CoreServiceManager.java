/*
 * A lazily created, process-wide singleton whose first init call picks the application context. It
 * runs the platform bootstraps only when this app's package is the system-core package, and then
 * builds the local, permission and remote stores from that context. isAllowed needs init to have
 * run first, while isEnabled asks ConfigManager directly.
 */
package config;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import service.ServiceBootstrap;
import platform.ConfigInit;
import platform.ConfigManager;
import platform.FeatureFlags;

import store.LocalStore;
import store.PermissionChecker;
import store.RemoteStore;

public class CoreServiceManager {

    private static volatile CoreServiceManager instance;
    private volatile boolean initialized = false;

    private Context appContext;
    private LocalStore pageStore;
    private PermissionChecker permissionChecker;
    private RemoteStore remoteStore;

    private CoreServiceManager() {
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance, even under
     * concurrent first calls.
     */
    public static CoreServiceManager getInstance() {
        if (instance == null) {
            synchronized (CoreServiceManager.class) {
                if (instance == null) {
                    instance = new CoreServiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取 SystemCore 或 AppPlatform 包名
     */
    private String getSystemCorePackage() {
        if (FeatureFlags.isSystemCoreSupported()) {
            return "com.oplus.systemcore";
        } else {
            // The fallback can be null when the app-platform flag is off.
            return PlatformConfig.getPlatformPackage();
        }
    }

    public synchronized void init(Context context) {
        if (initialized) return;
        // The flag is set before any work, so if a later step throws, future calls still skip
        // initialization.
        initialized = true;

        // An Application context is kept as it is; any other context is replaced by its
        // application context.
        appContext = (context instanceof Application) ? context : context.getApplicationContext();

        // A null package from getSystemCorePackage makes TextUtils.equals return false, so the
        // bootstraps are skipped.
        if (appContext != null && TextUtils.equals(appContext.getPackageName(), getSystemCorePackage())) {
            ServiceBootstrap.start();
            ConfigInit.init(appContext);
            ConfigManager.getInstance().init(appContext);
        }

        // The stores are built whether or not the bootstraps ran.
        pageStore = new LocalStore(appContext);
        permissionChecker = new PermissionChecker(appContext);
        remoteStore = new RemoteStore(appContext);
    }

    public boolean isEnabled() {
        return !ConfigManager.getInstance().isDisabled();
    }

    public boolean isAllowed(String callerPkg, int page) {
        return permissionChecker.isAllowed(callerPkg, page);
    }

}
