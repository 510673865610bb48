/*
 * Maps wallpaper type strings to the class names of wallpaper services and derives related values
 * from them. A static block fills three tables: a lowercase type-to-service map, a map from four
 * base services to three interchangeable variants each, and a set of package names.
 * getComponentName looks the type up, then either swaps in the stick component, appends "2" for
 * triple buffering, or picks a variant by index. getRenderType and getWallpaperCachePath build on
 * it to name a render type and a cache directory. Other helpers read the applied theme id from
 * system settings and decode which wallpaper target an extras bundle asks for.
 */
package app.common;

import android.app.WallpaperInfo;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.heytap.colorfulengine.ColorfulApplication;
import com.heytap.colorfulengine.ColorfulException;
import com.heytap.colorfulengine.wallpaper.CwpService;
import com.heytap.colorfulengine.wallpaper.CwpService1;
import com.heytap.colorfulengine.wallpaper.CwpService2;
import com.heytap.colorfulengine.wallpaper.services.OneshotWallpaperService;
import com.heytap.colorfulengine.wallpaper.services.OneshotWallpaperService1;
import com.heytap.colorfulengine.wallpaper.services.OneshotWallpaperService2;
import com.heytap.colorfulengine.wallpaper.services.RenderDesignWallpaperService;
import com.heytap.colorfulengine.wallpaper.services.RippleWallpaperService;
import com.heytap.colorfulengine.wallpaper.services.RippleWallpaperService1;
import com.heytap.colorfulengine.wallpaper.services.RippleWallpaperService2;
import com.heytap.colorfulengine.wallpaper.services.StickWallpaperService;
import com.heytap.colorfulengine.wallpaper.services.StickWallpaperService2;
import com.heytap.colorfulengine.wallpaper.services.UnifiedWallpaperService;
import com.heytap.colorfulengine.wallpaper.services.UnifiedWallpaperService1;
import com.heytap.colorfulengine.wallpaper.services.UnifiedWallpaperService2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class CwpUtils {
    public static final String cwpServiceName;
    public static final String oneshotServiceName;
    public static final String renderDesignServiceName;
    public static final String rippleServiceName;
    public static final String stickServiceName;
    public static final String unifiedServiceName;
    /**
     * Keyed by a base service name; each value holds the base itself at index 0 and two variant
     * class names at 1 and 2.
     */
    private static HashMap<String, String[]> multiServiceMap;
    /**
     * Keys are lowercase; getComponentName lowercases the requested type before the lookup.
     */
    private static HashMap<String, String> typeToComponent;
    private static HashSet<String> whitelistPackages;

    static {
        cwpServiceName = CwpService.class.getName();
        stickServiceName = StickWallpaperService.class.getName();
        rippleServiceName = RippleWallpaperService.class.getName();
        unifiedServiceName = UnifiedWallpaperService.class.getName();
        oneshotServiceName = OneshotWallpaperService.class.getName();
        renderDesignServiceName = RenderDesignWallpaperService.class.getName();

        whitelistPackages = new HashSet<>();
        typeToComponent = new HashMap<>();
        multiServiceMap = new HashMap<>();
        whitelistPackages.add("com.heytap.themespace");
        whitelistPackages.add("com.heytap.themestore");
        whitelistPackages.add("com.oplus.themestore");
        whitelistPackages.add("com.oplus.wallpapers");
        whitelistPackages.add("com.oplus.colorfulengine.demo");
        typeToComponent.put("normalvideo", cwpServiceName);
        typeToComponent.put("interactivevideo", cwpServiceName);
        typeToComponent.put("interactivewallpaper", cwpServiceName);
        typeToComponent.put("nocontent", cwpServiceName);
        typeToComponent.put("stickwallpaper", stickServiceName);
        typeToComponent.put("ripplewallpaper", rippleServiceName);
        typeToComponent.put("unifiedwallpaper", unifiedServiceName);
        typeToComponent.put("oneshotwallpaper", oneshotServiceName);
        typeToComponent.put("render_design", renderDesignServiceName);
        // Only these four services get variants; the stick and render-design services have no
        // entry, so pickComponent returns their names unchanged.
        String[] cwpServices = {cwpServiceName, CwpService1.class.getName(), CwpService2.class.getName()};
        multiServiceMap.put(cwpServiceName, cwpServices);
        String[] rippleServices = {rippleServiceName, RippleWallpaperService1.class.getName(), RippleWallpaperService2.class.getName()};
        multiServiceMap.put(rippleServiceName, rippleServices);
        String[] unifiedServices = {unifiedServiceName, UnifiedWallpaperService1.class.getName(), UnifiedWallpaperService2.class.getName()};
        multiServiceMap.put(unifiedServiceName, unifiedServices);
        String[] oneshotServices = {oneshotServiceName, OneshotWallpaperService1.class.getName(), OneshotWallpaperService2.class.getName()};
        multiServiceMap.put(oneshotServiceName, oneshotServices);
    }

    private static String getRenderType(String wallPaperType) {
        // Index 0 without triple buffering yields the base service name, so the comparisons below
        // see unsuffixed class names; for example "interactivevideo" resolves to the CwpService
        // name and gives "res_lwp".
        String component = getComponentName(wallPaperType, false, 0);
        LogUtils.debug("CwpUtils", "renderType component is : " + component);
        if (component.equalsIgnoreCase(cwpServiceName)) {
            return "res_lwp";
        }
        if (component.equalsIgnoreCase(rippleServiceName)) {
            return "ripple";
        }
        if (component.equalsIgnoreCase(unifiedServiceName)) {
            return "unified";
        }
        if (oneshotServiceName.equalsIgnoreCase(component)) {
            return "oneshot";
        }
        // Stick and render-design components both end up here, as does any name not matched above.
        return "stick";
    }

    private static String pickComponent(String name, int index) {
        String[] services = multiServiceMap.get(name);
        // Names without variants, or a null name, come back as given.
        if (services == null) {
            return name;
        }

        // Only 1 and 2 select a variant; 0, negative and larger indexes all fall through to the
        // base entry.
        switch (index) {
            case 1:
                return services[1];
            case 2:
                return services[2];
        }

        return services[0];
    }

    public static String getStickWallpaperComponent() {
        String componentName = StickWallpaperService.class.getName();
        WallpaperInfo info = FlipWallpaperUtil.getFlipWallpaperInfo(ColorfulApplication.getAppContext());
        // The StickWallpaperService2 name is returned only when the flip wallpaper info reports
        // StickWallpaperService with the isStickWallpaper metadata flag set, so the result differs
        // from the service that info describes.
        if (info != null && info.getServiceInfo().metaData.getBoolean("isStickWallpaper", false)
                && TextUtils.equals(info.getServiceInfo().name, StickWallpaperService.class.getName())) {
            return StickWallpaperService2.class.getName();
        }
        return componentName;
    }

    public static String getThemeId(Context context) {
        String themeInfo = null;
        String themeId = null;
        try {
            themeInfo = Settings.System.getString(context.getContentResolver(), "key_applying_res_theme");
            // A non-empty applying-theme setting is parsed as JSON, and the id is the string "m"
            // of the first object in array "ls"; otherwise the id comes straight from the fallback
            // setting.
            themeId = TextUtils.isEmpty(themeInfo) ? Settings.System.getString(context.getContentResolver(), "persist.sys.oppo.theme_uuid") : new JSONObject(themeInfo).getJSONArray("ls").getJSONObject(0).getString("m");
        } catch (Exception e) {
            // Any failure, including malformed JSON or a null context, is logged and leaves the
            // returned id null.
            LogUtils.error("CwpUtils", "getThemeId get themeId failed! themeInfo: " + themeInfo + ", error: " + e.getMessage());
        }
        return themeId;
    }

    public static String getComponentName(String wallPaperType, boolean isTripleBuffered, int index) {
        String base = typeToComponent.get(wallPaperType.toLowerCase());
        String result;

        // Compared as given rather than lowercased, so only the exact string "stickwallpaper"
        // takes this branch; other casings resolve through the map and pickComponent to the base
        // stick service name.
        if (TextUtils.equals(wallPaperType, "stickwallpaper")) {
            result = getStickWallpaperComponent();
        } else if (isTripleBuffered) {
            // Triple buffering ignores the index and appends "2" to the base class name.
            result = base + "2";
        } else {
            result = pickComponent(base, index);
        }

        LogUtils.debug("CwpUtils", "get component of " + wallPaperType.toLowerCase() + " is " + result);
        return result;
    }

    /**
     * Reads bit flags under "live_wallpaper_apply_which", where bit value 2 means system and 1
     * means lock. Both bits, neither bit, a missing key or null extras all give 0: for example 3
     * gives 0, 2 gives 2, 1 gives 1, and 4 gives 0.
     */
    public static int getApplyWhich(Bundle extras) {
        if (extras != null) {
            int applyWhich = extras.getInt("live_wallpaper_apply_which", 0);
            if (applyWhich == 0) {
                return 0;
            }

            boolean system = (applyWhich & 2) != 0;
            boolean lock = (applyWhich & 1) != 0;
            if (system && lock) {
                return 0;
            }
            if (system) {
                return 2;
            }
            if (lock) {
                return 1;
            }
        }

        return 0;
    }

    public static String getWallpaperCachePath(Context context, String wallPaperType) {
        Context deviceContext = AppUtils.getDeviceProtectedContext(context);
        if (deviceContext == null) {
            throw new ColorfulException("getWpCachePath. context is null");
        }

        try {
            // Example: type "ripplewallpaper" gives the canonical files directory of the
            // device-protected context followed by "/ripple".
            return deviceContext.getFilesDir().getCanonicalPath() + File.separator + getRenderType(wallPaperType);
        } catch (IOException e) {
            throw new ColorfulException("Resolve canonical path failed! path: " + deviceContext.getCacheDir());
        }
    }

    /**
     * Accepts names beginning with either of the two literal prefixes below, or exact members of
     * the whitelist set; a null name throws.
     */
    public static boolean isTrustedPackage(String packageName) {
        return packageName.startsWith("android.uid.system")
                || whitelistPackages.contains(packageName)
                || packageName.startsWith("com.oplus");
    }
}
