/*
 * Static helpers for the widget engine: package and device capability checks, density and
 * screen-size conversions, lenient number parsing with fallbacks, DOM child-element lookup,
 * recursive file deletion, and small string and alpha math. Several checks store their answer in
 * static fields (launcher support, review state, this app's version info), so the package manager
 * is asked only until an answer is stored. Most failed lookups are swallowed and come back as
 * false, 0 or a default. The density path runs from toDp through isLauncherVersionSupported to
 * getDisplayDensity, so conversions change once a new enough launcher is detected.
 */
package com.heytap.widgetengine.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.oplus.content.OplusFeatureConfigManager;

import app.datastore.RenderContext;

import app.datastore.WidgetException;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppUtils {

    /**
     * True only when both the launcher package and the second package named below carry a
     * card_morph_supported meta-data flag set to true. Any exception, such as a package that is
     * not installed or one with no meta-data bundle, leaves the result false. Nothing is cached,
     * so every call repeats both lookups.
     */
    public static boolean isCardMorphSupported(Context context) {
        boolean supported = false;
        boolean launcherSupported = false;
        boolean uiengineSupported = false;
        try {
            final android.content.pm.PackageInfo launcher = context.getPackageManager()
                    .getPackageInfo("com.android.launcher",
                            PackageManager.GET_META_DATA);
            launcherSupported = launcher
                    .applicationInfo
                    .metaData
                    .getBoolean(
                            "card_morph_supported",
                            false);
            final android.content.pm.PackageInfo uiengine = context.getPackageManager()
                    .getPackageInfo("com.oplus.uiengine",
                            PackageManager.GET_META_DATA);
            uiengineSupported = uiengine
                    .applicationInfo
                    .metaData
                    .getBoolean(
                            "card_morph_supported",
                            false);
            WeLog.debug("Utils", "isCardMorphSupported: launcher=" + launcherSupported + ",  uiengine=" + uiengineSupported);
            supported = launcherSupported && uiengineSupported;
        } catch (Exception e) {

        }
        return supported;
    }

    /**
     * Both the running device and this app's targetSdkVersion must be at API 35 (Android 15) or
     * higher; an app targeting 34 on a 35 device gets false.
     */
    public static boolean isTargetSdkAtLeast35(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return true;
        }
        return false;
    }

    /**
     * Returns the answer cached in launcherSupported once it is set. Below version 34 from
     * PhoneProperty, false is stored without any package lookup. Otherwise the launcher's long
     * version code must exceed the fixed threshold. A missing launcher returns false without
     * caching it, so later calls retry the lookup.
     */
    public static boolean isLauncherVersionSupported(Context context) {
        if (launcherSupported != null) {
            return launcherSupported;
        }
        if (PhoneProperty.getColorOsVersion() < 34) {
            launcherSupported = false;
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo launcher = packageManager.getPackageInfo("com.android.launcher", 0);
            long version = launcher.getLongVersionCode();
            launcherSupported = version > 150040006L;
            return launcherSupported;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null means not yet decided; isLauncherVersionSupported sets it to TRUE or FALSE.
     */
    private static Boolean launcherSupported = null;


    /**
     * Reads a system feature flag rather than measuring the screen, so the answer does not change
     * with window size or orientation.
     */
    public static boolean isTablet() {
        OplusFeatureConfigManager configManager = OplusFeatureConfigManager.getInstance();
        return configManager.hasFeature("oplus.hardware.type.tablet");
    }

    /**
     * DOM getAttribute returns an empty string for an absent attribute, and that fails to parse,
     * so a missing attribute and a malformed one both give defaultValue.
     */
    public static float getFloatAttribute(Element element, String name, float defaultValue) {
        try {
            return Float.parseFloat(element.getAttribute(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Uses the same fallback rule as getFloatAttribute; text such as "1.5" also falls back,
     * because it is not an integer.
     */
    public static int getIntAttribute(Element element, String name, int defaultValue) {
        try {
            return Integer.parseInt(element.getAttribute(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Searches direct children only and matches the tag name case-insensitively, returning the
     * first match. A null parent or no match gives null.
     */
    public static Element findChildElement(Element parent, String tagName) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getChildNodes();
        final int length = list.getLength();
        for (int i = 0; i < length; i++) {
            final Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase
                    (tagName)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * With a new enough launcher, the density comes from the adaptive table keyed on the current
     * width in pixels; otherwise the system density is used. Example: a width of 1080 gives
     * density 3.0, so 300 px becomes 100 dp.
     */
    public static float toDp(Context context, float pixelValue) {
        float density = (isLauncherVersionSupported(context))? getDisplayDensity(context, true, context.getResources().getDisplayMetrics().widthPixels) :  context.getResources().getDisplayMetrics().density;
        return pixelValue / density;
    }

    /**
     * An Activity's own window manager is preferred; other contexts use the system service, and
     * null is returned when that is unavailable.
     */
    private static Display getDefaultDisplay(Context context) {
        WindowManager windowManager;
        if (context instanceof Activity) {
            windowManager = ((Activity) context).getWindowManager();
        } else {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        if (windowManager != null) {
            return windowManager.getDefaultDisplay();
        }
        return null;
    }

    @SuppressLint("NewApi")
    private static float getDisplayDensity(Context context, boolean isAdaptive, int physicWidth) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        if (isAdaptive) {
            if (physicWidth == 1080) {
                density = 3.0f;
            } else if (physicWidth >= 1240 && physicWidth <= 1272) {
                density = 3.5f;
            } else if (physicWidth == 1440) {
                density = 4.0f;
            } else if (DisplayMetrics.DENSITY_DEVICE_STABLE > 0 && dm.densityDpi > 0) {
                // 其它规格的，按照DENSITY_DEVICE_STABLE算
                density = DisplayMetrics.DENSITY_DEVICE_STABLE * dm.density / dm.densityDpi;
            }
        }
        return density;
    }

    /**
     * Adding 0.5 before the int cast rounds non-negative values to the nearest integer: 1.3 dp at
     * density 3.0 is 3.9, plus 0.5 gives 4.4, which truncates to 4.
     */
    public static int dpToPx(Context context, float dp, boolean isAdaptive, int physicWidth) {
        return (int) (dp * getDisplayDensity(context, isAdaptive, physicWidth) + 0.5f);
    }

    /** A text size given in sp, in pixels at the display density and the user's font scale. */
    public static float getTextSize(Context context, float sp, boolean isAdaptive, int physicWidth) {
        // Example: 14 sp at density 3.0 and font scale 1.15 gives 14 × 3.0 × 1.15 = 48.3 px; the
        // result is not rounded.
        return sp * getDisplayDensity(context, isAdaptive, physicWidth) * context.getResources().getConfiguration().fontScale;
    }

    /**
     * Returns 0 when no window manager is available; otherwise returns the height from
     * Display.getSize, which follows the current rotation.
     */
    public static int getScreenHeight(Context context) {
        Display display = getDefaultDisplay(context);
        if (display == null) {
            return 0;
        }
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.y;
    }

    public static int getScreenWidth(Context context) {
        Display display = getDefaultDisplay(context);
        if (display == null) {
            return 0;
        }
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.x;
    }

    /**
     * Only width < height counts as portrait, so square sizes, and the 0×0 result when no display
     * is found, count as landscape.
     */
    public static int getOrientation(Context context) {
        int width = getScreenWidth(context);
        int height = getScreenHeight(context);
        return width < height ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Three states: 0 means not yet known, 1 means passed and -1 means not passed. The setter and
     * isThemeStoreReviewSupported share this field, so calling the setter also fixes that method's
     * cached answer.
     */
    private static int themeStoreReviewState;

    /**
     * Returns false while the state is still unknown (0), and not only after a failed review.
     */
    public static boolean isThemeStoreReviewPassed() {
        return themeStoreReviewState > 0;
    }

    public static void setThemeStoreReviewState(boolean passed) {
        themeStoreReviewState =  passed ? 1 : -1;
    }

     /**
      * Returns the cached state once it is known. Otherwise it reads the themestore_review_support
      * meta-data of the package named below and accepts a Boolean true or the string "true". Any
      * other value, a missing package or a missing meta-data bundle stores -1. The lookup runs
      * under the class lock, but the cached check before it does not.
      */
     public static boolean isThemeStoreReviewSupported(RenderContext context) {
        if (themeStoreReviewState != 0) {
            return themeStoreReviewState > 0;
        }
        synchronized (AppUtils.class) {
            try {
                ApplicationInfo applicationInfo = context.androidContext.getPackageManager().getApplicationInfo("com.heytap.themestore",
                        PackageManager.GET_META_DATA);
                Object value = applicationInfo.metaData.get("themestore_review_support");
                if (value instanceof Boolean && (Boolean) value || "true".equals(value)) {
                    themeStoreReviewState = 1;
                    return true;
                }
            } catch (Exception e) {

            }
        }
        themeStoreReviewState = -1;
        return false;
    }

    /**
     * -1 and null mean not yet loaded; loadPackageInfo fills both.
     */
    private static int versionCode = -1;
    private static String versionName;

    /**
     * The fast path tests versionCode only; after a failed lookup it stays -1, so each call runs
     * loadPackageInfo again.
     */
    public static int getVersionCode(Context context) {
        if (versionCode != -1) {
            return versionCode;
        }
        loadPackageInfo(context);
        return versionCode;
    }

    public static String getVersionName(Context context) {
        if (versionName != null) {
            return versionName;
        }
        loadPackageInfo(context);
        return versionName;
    }


    /**
     * Synchronized, and it rechecks versionName so that concurrent first callers load only once.
     * Reads the int versionCode; on any failure both fields keep their unloaded values.
     */
    private static synchronized void loadPackageInfo(Context context) {
        if (versionName != null) {
            return;
        }
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packInfo.versionCode;
            versionName = packInfo.versionName;
        } catch (Exception ex) {
        }
    }

    /**
     * Null is checked first because Double.parseDouble(null) throws NullPointerException, which
     * the NumberFormatException catch would not handle.
     */
    public static double parseDoubleOrDefault(String valueStr, double defaultValue) {
        if (valueStr == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(valueStr);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

     public static float parseFloatOrDefault(String valueStr, float defaultValue) {
        try {
            // Catching Exception also covers null input, for which Float.parseFloat throws
            // NullPointerException.
            return Float.parseFloat(valueStr);
        } catch (Exception ex) {
            return defaultValue;
        }
    }


    public static int parseIntOrDefault(String valueStr, int defaultValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null or malformed text; for
            // example, "12px" returns defaultValue.
            return Integer.parseInt(valueStr);
        } catch (Exception ex) {
            return defaultValue;
        }
    }


    /**
     * Hold the last results of getWindowWidth and getWindowHeight; each call overwrites them.
     */
    private static int minDisplaySize;
    private static int maxDisplaySize;

    /**
     * Returns the shorter side of the full physical display, so the value is the same in portrait
     * and landscape. If getRealSize throws, the shorter of getWidth and getHeight is used instead.
     */
    public static int getWindowWidth(RenderContext context) {
        WindowManager windowManager = (WindowManager) context.androidContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        try {
            Point size = new Point();
            display.getRealSize(size);
            minDisplaySize = Math.min(size.x, size.y);
        } catch (Exception e) {
            WeLog.error("Utils" ,"getWindowWidth,e=" + e);
            minDisplaySize = Math.min(display.getWidth(), display.getHeight());
        }
        return minDisplaySize;
    }

    /**
     * Mirrors getWindowWidth but returns the longer side; a 1080×2400 panel gives 2400 in either
     * orientation.
     */
    public static int getWindowHeight(RenderContext context) {
        WindowManager windowManager = (WindowManager) context.androidContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        try {
            Point size = new Point();
            display.getRealSize(size);
            maxDisplaySize = Math.max(size.x, size.y);
        } catch (Exception e) {
            WeLog.error("Utils" ,"getWindowHeight,e=" + e);
            maxDisplaySize = Math.max(display.getWidth(), display.getHeight());
        }
        return maxDisplaySize;
    }

    /**
     * Calls SystemProperties.get(key) by reflection. Only a String result is returned; a missing
     * class or any non-String result, including null, gives defaultValue.
     */
    public static String getSystemProperty(String key, final String defaultValue) {
        Object object = null;
        try {
            object = OplusReflectUtil.invokeStatic(Class.forName("android.os.SystemProperties"), "get", key);
        } catch (ClassNotFoundException e) {
            WeLog.error("Utils", "getSystemProperty, e = " + e.toString());
        }
        if (object instanceof String) {
            return (String) object;
        }
        return defaultValue;
    }

    public static float getMemoryBudget(RenderContext context){
        // Squares the shorter display side from getWindowWidth and multiplies by 650. Example:
        // 1080 gives 1,166,400 × 650 = 758,160,000, computed as a double and then narrowed to
        // float.
        return (float) (Math.pow(getWindowWidth(context), 2) * 650.0);
    }

    public static float getScreenBufferSize(Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        final Point realSize = new Point();
        display.getRealSize(realSize);
        // The real width, height and 6 are multiplied in int arithmetic before widening to float;
        // 1080×2400 gives 15,552,000.
        return realSize.x * realSize.y * 6;
    }

    /** Full-screen animations need the Android 12 app widget APIs. */
    public static boolean isFullScreenSupported(RenderContext context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Bitmap bytes a full-screen layout may take: the memory budget of this screen. */
    public static float getFullScreenBufferSize(RenderContext context) {
        return getMemoryBudget(context);
    }

    public static float getDefaultBufferSize(){
	    // 720x1600x6
	    return 720 * 1600 * 6;
    }

    /**
     * <p>递归删除文件夹</p>
     *
     * @param dir 文件夹
     * @return boolean
     */
    public static boolean deleteRecursively(File dir) {
        // Null and nonexistent paths count as already deleted. A directory whose listing fails
        // returns false.
        if (dir == null) {
            return true;
        }
        if (!dir.exists()) {
            return true;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) {
                return false;
            }
            // Stops at the first child that cannot be deleted, so the children removed before it
            // stay removed and the method reports false.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it.
        WeLog.info("Utils", "deleteDirectory: The directory is now empty so delete it, path="+ dir.getAbsolutePath());
        // Plain files reach this point directly, skipping the listing.
        return dir.delete();
    }

    public static String doubleToPlainString(double value) {
        final String string = String.valueOf(value);
        final String normalizedString = string.endsWith(".0") ? string.substring(0, string.length() - 2) : string;
        // Drops a trailing ".0" so whole numbers print without decimals, and expands scientific
        // notation through BigDecimal. Examples: 2.0 → "2", 1.0E10 → "10000000000", 1.5E-5 →
        // "0.000015".
        return (normalizedString.contains("E")) ? new BigDecimal(normalizedString).toPlainString() : normalizedString;
    }

    /**
     * 判断包是否存在
     *
     * @param packageName
     * @return true:安装，false:没安装
     */
    public static boolean isPackageInstalled(RenderContext renderContext, final String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // getApplicationInfo is called only to see whether it throws; any failure, including a
        // missing package, is logged and gives false.
        try {
            renderContext.androidContext.getPackageManager().getApplicationInfo(packageName,
                    0);
            return true;
        } catch (Exception e) {
            WeLog.error("Utils", "checkPackageExist,e = " + e.getMessage());
        }
        return false;
    }



    /**
     * Callback that forEachChildElement runs for each matching element.
     */
    public interface ElementCallback {
        void accept(Element element);
    }

    /**
     * Turns a failed condition into a checked WidgetException that carries the message.
     */
    public static void requireTrue(boolean cond, String message) throws WidgetException {
        if (!cond) {
            throw new WidgetException(message);
        }
    }

    /**
     * Visits direct children only, in document order. A null name matches every element; otherwise
     * the tag must match exactly and case-sensitively, unlike findChildElement. A null parent does
     * nothing.
     */
    public static void forEachChildElement(Element parent, String name, ElementCallback callback) {
        if (parent == null) {
            return;
        }
        final NodeList children = parent.getChildNodes();
        final int length = children.getLength();
        for (int i = 0; i < length; i++) {
            final Node item = children.item(i);
            if (item.getNodeType() == item.ELEMENT_NODE && ((name == null) || TextUtils.equals(item.getNodeName(), name))) {
                callback.accept((Element) item);
            }
        }

    }

    /**
     * Example: "img/icon.png" with suffix "2x" becomes "img/icon_2x.png".
     */
    public static String withSuffix(String url, String suffix) {
        return insertBeforeDot(url, "_", suffix);
    }

    /**
     * Splits at the first dot, so "a.b.png" becomes "a" + ch + type + ".b.png". The path must
     * contain a dot; with none, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String insertBeforeDot(String filePath, String ch, String type) {
        int index = filePath.indexOf('.');
        StringBuilder sb = new StringBuilder(filePath.substring(0, index));
        sb.append(ch);
        sb.append(type);
        sb.append(filePath.substring(index));
        return sb.toString();
    }


    /**
     * Alpha values run from 0 to 255. An opaque origin takes newAlpha as is; an opaque newAlpha
     * keeps originAlpha. Otherwise the two are multiplied and scaled back: 128 and 128 give
     * round(16384 / 255) = 64.
     */
    public static int blendAlpha(int originAlpha, int newAlpha) {
        if (originAlpha < 0xff) {
            return newAlpha >= 0xff ? originAlpha : Math.round(originAlpha * newAlpha / (float)0xff);
        } else {
            return newAlpha;
        }
    }

    public static boolean objectsEqual(Object val1, Object val2) {
        // Null-safe equality: two nulls are equal, and a null first argument equals only null.
        return val1 == val2 || (val1 != null && val1.equals(val2));
    }

    /**
     * Time of the last call that passed, where 0 means no call yet. Every caller of isRateLimited
     * shares it.
     */
    private static long lastCheckTime;

    /**
     * The first call, and any call more than limit ms after the last passing call, returns false
     * and restarts the window; other calls return true without moving it. Example with limit 1000:
     * calls at 5000, 5500 and 6001 ms give false, true, false.
     */
    public static boolean isRateLimited(long limit) {
        long curTime = SystemClock.elapsedRealtime();
        if (lastCheckTime > 0 && curTime - lastCheckTime > limit) {
            lastCheckTime = curTime;
            return false;
        } else if (lastCheckTime == 0) {
            lastCheckTime = curTime;
            return false;
        } else {
            return true;
        }

    }

    public static String generateUuid() {
        // Random UUID with the hyphens removed: 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

}
