/*
 * Holds a mutable two-hour cache lifetime in milliseconds and a retry limit of 40, and returns the
 * platform package name or null.
 */
package config;

import platform.FeatureFlags;

public class PlatformConfig {

    public static long CACHE_TTL_MS = 2 * 3600 * 1000L;

    public static int MAX_RETRY_COUNT = 40;

    /**
     * 获取平台包名
     */
    public static String getPlatformPackage() {
        if (FeatureFlags.isAppPlatformSupported()) {
            return "com.oplus.appplatform";
        } else {
            return (String) loadFallback();
        }
    }

    private static Object loadFallback() {
        return null;
    }
}
