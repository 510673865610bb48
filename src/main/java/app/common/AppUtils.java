/*
 * Wraps a few Android platform lookups. It provides contexts and shared preferences backed by
 * device-protected storage on API 24 (N) and later, application labels, the app's own version name
 * and code, the user-unlock state, and a way to end the current process. Version values are cached
 * in static fields after the first successful package lookup. getSharedPreferences goes through
 * getDeviceProtectedContext, so preferences opened here live in device-protected storage wherever
 * the platform supports it.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;

public class AppUtils {
    /**
     * -1 marks the version code as not yet loaded; a failed lookup leaves it at -1, so the next
     * call retries.
     */
    private static int cachedVersionCode = -1;
    private static String cachedVersionName = null;

    public static Context getDeviceProtectedContext(Context context) {
        if (context == null) {
            LogUtils.error("AppUtils", "checkDeviceProtectedStorageContext. Context is null!");
            return null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return context;
        } else {
            return context.createDeviceProtectedStorageContext();
        }
    }

    public static String getAppName(Context context, String packageName) {
        String result = null;
        // Returns null for a null context, an empty package name, an unknown package, or a null
        // label.
        if (context != null && !TextUtils.isEmpty(packageName)) {
            PackageManager mPackageManager = context.getPackageManager();
            try {
                CharSequence charSequence = mPackageManager.getApplicationLabel(
                        mPackageManager.getApplicationInfo(packageName, 128));
                if (charSequence != null) {
                    result = charSequence.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.errorWithCause("AppUtils", "getAppName", e);
            }
        }
        return result;
    }

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        Context deviceContext = getDeviceProtectedContext(context);
        if (deviceContext != null) {
            return deviceContext.getSharedPreferences(name, mode);
        }
        // Reached only when the context passed in was null, so callers must handle the null
        // result.
        LogUtils.error("AppUtils", "getSharedPreferences. Context is null!");
        return null;
    }

    public static String getVersionName(Context context) {
        // The null check runs before the cache check, so a null context throws even when a version
        // name was already cached.
        if (context == null) {
            throw new AppException("getVerName context is null");
        } else if (cachedVersionName != null) {
            return cachedVersionName;
        } else {
            try {
                cachedVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.errorWithCause("AppUtils", "getVerName", e);
            }
            return cachedVersionName;
        }
    }

    public static int getVersionCode(Context context) {
        if (context == null) {
            throw new AppException("getVersionCode context is null");
        } else if (cachedVersionCode != -1) {
            return cachedVersionCode;
        } else {
            try {
                cachedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.errorWithCause("AppUtils", "getVersionCode", e);
            }
            return cachedVersionCode;
        }
    }

    static boolean isUserUnlocked(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        // A missing UserManager is treated as unlocked, the same as devices below API 24.
        UserManager mUserManager = (UserManager) context.getSystemService("user");
        return mUserManager != null ? mUserManager.isUserUnlocked() : true;
    }

    public static void killCurrentProcess() {
        // Ends this app's own process; code after this call should not be relied on to run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
