/*
 * Process-wide singleton that holds the wallpaper state: configs and ResourceListeners keyed by
 * component name, pending result listeners per client package, pattern-glass bitmaps and
 * super-wallpaper resources. updateWallpaper is the main path. It records the same-type flag for
 * the calling package, stores the config, and compares the new resource directory and version with
 * those persisted in a per-component SharedPreferences file. On a change it persists the new
 * values, notifies listeners, deletes the old directory, and answers the pending result listener.
 * getCurColorfulEngine reads the persisted values back and builds an engine by reflection, from
 * class names derived from the render type. addListener and removeListener pick their key from the
 * same-type flags that updateWallpaper stores for the current client package, so their results
 * depend on the order of those calls.
 */
package com.heytap.colorfulengine.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.heytap.colorfulengine.ColorfulException;
import com.heytap.colorfulengine.ColorfulResultListener;
import com.heytap.colorfulengine.IStickDrawFirstFrameListener;
import com.heytap.colorfulengine.video.model.LiveRetrieverData;
import com.heytap.colorfulengine.wallpaper.rendertype.extension.CwpEngineRenderDesign;
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperResource;
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.common.AppUtils;
import app.common.CwpUtils;
import app.common.FileUtils;
import app.common.LogUtils;
import app.common.ScreenUtil;
import app.common.StatisticsUtils;

public class CwpManager {
    /**
     * volatile so the double-checked lock in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile CwpManager instance;// 单例模式
    /**
     * Keyed by component name, or by the base name plus "2" for same-type wallpapers, as built in
     * addListener.
     */
    private final HashMap<String, List<ResourceListener>> listeners = new HashMap<>();
    /**
     * Filled only by updateWallpaper, under a key that includes the same-type flag and the screen.
     */
    private HashMap<String, CwpConfigs> configs = new HashMap();
    private HashMap<String, Long> timestamps = new HashMap();
    /**
     * At most one pending listener per client package; updateWallpaper removes it when it answers,
     * so each one is called once.
     */
    private ConcurrentHashMap<String, ColorfulResultListener> resultListeners = new ConcurrentHashMap<>();
    private IStickDrawFirstFrameListener drawFirstFrameListener;
    /**
     * Set by updateWallpaper and restored by loadClientPackage; it selects the entries in the two
     * same-type maps.
     */
    private String clientPackage;
    private String resourceId;
    private boolean enabled = true;
    private ContentChangeListener contentChangeListener;
    /**
     * Holds, per package, the flag that was current before the latest updateWallpaper replaced it.
     */
    private HashMap<String, Boolean> previousSameType = new HashMap<>();
    private HashMap<String, Boolean> currentSameType = new HashMap<>();
    private boolean updatingStickRes = false;
    /**
     * Keyed by render type, or by render type plus "2" for the second screen, as getResourceKey
     * and releaseSuperWallpaperResource use.
     */
    private final Map<String, SuperWallpaperResource> superWallpaperResources = new HashMap<>();
    private Map<String, Bitmap> patternGlassBitmaps = new HashMap<>();
    private List<SuperWallpaperListener> superWallpaperListeners = Collections.synchronizedList(new ArrayList<>());
    private int sourceType = 0;
    private LiveRetrieverData liveRetrieverData = null;

    /**
     * The unsynchronized first check skips the lock once the instance exists; the second check
     * inside the lock stops two threads from both constructing it.
     */
    public static CwpManager getInstance() {
        if (instance == null) {
            synchronized (CwpManager.class) {
                if (instance == null) {
                    instance = new CwpManager();
                }
            }
        }
        return instance;
    }

    private CwpManager() {
    }

    public int getSourceType() {
        return sourceType;
    }

    public LiveRetrieverData getLiveRetrieverData() {
        // When nothing is set, each call returns a fresh empty object, so changes made to it are
        // not kept.
        return liveRetrieverData == null ? new LiveRetrieverData() : liveRetrieverData;
    }

    public boolean isUpdatingStickRes() {
        return updatingStickRes;
    }

    /**
     * The key includes isSameType, so it only reaches listeners that addListener registered under
     * the matching key.
     */
    public void notifyConfigurationChanged(Configuration newConfig, String type, boolean isSameType, int applyWhich) {
        List<ResourceListener> listenerList = listeners.get(CwpUtils.getComponentName(type, isSameType, applyWhich));
        if (listenerList != null && !listenerList.isEmpty()) {
            for (ResourceListener listener : listenerList) {
                listener.onConfigurationChanged(newConfig);
            }
        }
    }

    /**
     * Only configs, timestamps and pending result listeners are cleared. Listeners, bitmaps,
     * super-wallpaper resources and same-type flags stay.
     */
    public void clearCaches() {
        if (configs != null) {
            configs.clear();
        }
        if (timestamps != null) {
            timestamps.clear();
        }
        if (resultListeners != null) {
            resultListeners.clear();
        }
    }

    void putTimestamp(String clientPackage, long timestamp) {
        timestamps.put(clientPackage, timestamp);
    }

    /**
     * getInstance returns this same object. Each found resource is released first and then removed
     * through setSuperWallpaperResource(null), which on its own only drops the entry.
     */
    public void releaseSuperWallpaperResource(String renderType) {
        // 同时释放带后缀"2"的key下的资源
        SuperWallpaperResource superWallpaperResource = CwpManager.getInstance().getSuperWallpaperResource(renderType);
        if (superWallpaperResource != null) {
            superWallpaperResource.release();
            CwpManager.getInstance().setSuperWallpaperResource(renderType, null);
        }
        SuperWallpaperResource superWallpaperResource2 = CwpManager.getInstance().getSuperWallpaperResource(renderType + "2");
        if (superWallpaperResource2 != null) {
            superWallpaperResource2.release();
            CwpManager.getInstance().setSuperWallpaperResource(renderType + "2", null);
        }
    }

    public void releasePatternGlassBitmaps() {
        LogUtils.debug("CwpManager", "releasePatternGlassBitmap");
        // Each bitmap is released and its entry nulled before the map is cleared, so no entry is
        // left holding a released bitmap.
        for (Map.Entry<String, Bitmap> entry : patternGlassBitmaps.entrySet()) {
            SuperWallpaperUtils.releaseBitmap(entry.getValue());// 释放图片资源，并且将对象置为null
            entry.setValue(null);
        }
        patternGlassBitmaps.clear();// 清空patternGlassBitmaps集合
    }

    /**
     * Uses the previous flag, while addListener uses the current one. The key therefore matches
     * the one used at registration when exactly one updateWallpaper for this package ran in
     * between. In the same-type case applyWhich is ignored and screen 0's name plus "2" is used.
     */
    public void removeListener(ResourceListener listener, String type, int applyWhich) {
        String key;
        if (wasPreviousSameType()) {
            key = CwpUtils.getComponentName(type, false, 0) + "2";// 同类型的壁纸使用另外一个key
        } else {
            key = CwpUtils.getComponentName(type, false, applyWhich);
        }
        LogUtils.debug("CwpManager", "remove listener of " + key);
        List<ResourceListener> listenerList = listeners.get(key);
        if (listenerList != null) {
            listenerList.remove(listener);
        }
    }

    void removeTimestamp(String clientPackage) {
        timestamps.remove(clientPackage);
    }

    /**
     * Removes and returns the listener; returns null when none is pending.
     */
    public ColorfulResultListener removeResultListener(String clientPackage) {
        return resultListeners.remove(clientPackage);
    }

    public void removeSuperWallpaperChangeListener(SuperWallpaperListener listener) {
        superWallpaperListeners.remove(listener);
        LogUtils.debug("CwpManager", "removeSuperWallpaperChangeListener: " + listener + ", size: " + superWallpaperListeners.size());
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public void setContentChangeListener(ContentChangeListener contentChangeListener) {
        this.contentChangeListener = contentChangeListener;
    }

    /**
     * Passing the bitmap already stored does nothing. Otherwise a non-null previous bitmap is
     * always released, because a null bmp with a null previous already returned early. A null bmp
     * stays as a null entry rather than being removed.
     */
    public void setPatternGlassBitmap(String bitmapName, Bitmap bmp) {
        Bitmap previousBitmap = patternGlassBitmaps.get(bitmapName);// 获取之前的图片
        if (previousBitmap == bmp) {// 如果新旧图片一样这直接返回不做任何处理
            return;
        }
        if (bmp == null || previousBitmap != null) {
            SuperWallpaperUtils.releaseBitmap(previousBitmap);
        }
        patternGlassBitmaps.put(bitmapName, bmp);// 重新替换为新的图片
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setDrawFirstFrameListener(IStickDrawFirstFrameListener drawFirstFrameListener) {
        this.drawFirstFrameListener = drawFirstFrameListener;
    }

    /**
     * A null resource only removes the key and does not release anything;
     * releaseSuperWallpaperResource releases before calling this.
     */
    public void setSuperWallpaperResource(String renderType, SuperWallpaperResource superWallpaperResource) {
        LogUtils.error("CwpManager", "setSuperWallpaperResource type: " + renderType + ", superWallpaperResource: " + superWallpaperResource);
        if (superWallpaperResource == null) {
            superWallpaperResources.remove(renderType);
            return;
        }
        superWallpaperResources.put(renderType, superWallpaperResource);
    }

    public void setUpdatingStickRes(boolean updatingStickRes) {
        LogUtils.debug("CwpManager", "setUpdatingStickRes: " + updatingStickRes);
        this.updatingStickRes = updatingStickRes;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setLiveRetrieverData(LiveRetrieverData liveRetrieverData) {
        this.liveRetrieverData = liveRetrieverData;
    }

    /**
     * The list is created on first use and duplicates are ignored. The key comes from the current
     * same-type flag, so updateWallpaper for this package should already have run.
     */
    public void addListener(ResourceListener listener, String type, int applyWhich) {
        String key;
        if (isCurrentSameType()) {
            key = CwpUtils.getComponentName(type, false, 0) + "2";// 同类型的壁纸使用另外一个key
        } else {
            key = CwpUtils.getComponentName(type, false, applyWhich);
        }
        LogUtils.debug("CwpManager", "add listener of " + key);
        List<ResourceListener> listenerList = listeners.get(key);
        if (listenerList == null) {
            listenerList = new ArrayList();
        }
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
        listeners.put(key, listenerList);
    }

    /**
     * The same key rule as in notifyConfigurationChanged, so listeners registered under the "2"
     * key only hear this when isSameTypeWallpaper matches that key.
     */
    public void notifyResourceChanged(String clientPackage, String type, boolean isSameTypeWallpaper, int applyWhich) {
        List<ResourceListener> listenerList = listeners.get(CwpUtils.getComponentName(type, isSameTypeWallpaper, applyWhich));
        if (listenerList != null && !listenerList.isEmpty()) {
            LogUtils.debug("CwpManager", "updateWallpaper. Resource directory changed.");
            for (ResourceListener listener : listenerList) {
                listener.onResourceDirChanged(clientPackage);
            }
        }
    }

    void putResultListener(String clientPackage, ColorfulResultListener colorfulResultListener) {
        resultListeners.put(clientPackage, colorfulResultListener);
    }

    public void notifyContentChanged() {
        if (contentChangeListener != null) {
            contentChangeListener.onContentChanged();
        }
    }

    public void addSuperWallpaperChangeListener(SuperWallpaperListener listener) {
        superWallpaperListeners.add(listener);
        LogUtils.debug("CwpManager", "addSuperWallpaperChangeListener: " + listener + ", size: " + superWallpaperListeners.size());
    }

    /**
     * forEach on a Collections.synchronizedList holds the list's lock while every listener runs.
     */
    public void notifySuperWallpaperChanged() {
        if (superWallpaperListeners.isEmpty()) {
            return;
        }
        superWallpaperListeners.forEach(CwpManager::notifyListener);
    }

    private static void notifyListener(SuperWallpaperListener listener) {
        listener.onContentChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Stores the config, persists and announces a changed resource directory or version, then
     * answers the package's pending result listener. Null context, engine or configs throw before
     * any state changes.
     */
    public void updateWallpaper(Context context, String clientPackage, ColorfulEngine colorfulEngine, CwpConfigs cwpConfigs, Bundle extras) {
        if (context == null) {
            throw new ColorfulException("updateWallpaper. context is null");
        }
        if (colorfulEngine == null) {
            throw new ColorfulException("updateWallpaper. targetEngine is null");
        }
        if (cwpConfigs == null) {
            throw new ColorfulException("updateWallpaper. targetConfigs is null");
        }

        // Set first, because saveClientPackage and the same-type helpers read this field.
        this.clientPackage = clientPackage;
        int applyWhich = CwpUtils.getApplyWhich(extras);
        // Read after clientPackage changes, so this is the last flag recorded for this package; it
        // becomes the previous flag used by removeListener.
        boolean previousSameTypeWallpaper = isCurrentSameType();
        // 如果参数有定义则用参数中的，否则使用默认值false
        boolean isSameTypeWallpaper = extras != null && extras.getBoolean("is_same_type_wp", false);
        previousSameType.put(this.clientPackage, previousSameTypeWallpaper);
        currentSameType.put(this.clientPackage, isSameTypeWallpaper);
        LogUtils.debug("CwpManager", "update wallpaper, target config: " + cwpConfigs + ", isSameTypeWallpaper = " + isSameTypeWallpaper);
        // Written before the stored values are read, using the same preferences file that
        // getUsingResPreferences picks for this type and screen.
        saveClientPackage(context, cwpConfigs.renderType, applyWhich);// 保存当前的客户端包名
        SharedPreferences sp = getUsingResPreferences(context, cwpConfigs.renderType, applyWhich);
        String oldResDir = sp.getString("UsingResDir", "");
        // The stored key to compare against follows the same rule as getResVersion: the
        // theme-store version when themeStoreMasterId is set, otherwise the package version.
        String oldResVersion = sp.getString(TextUtils.isEmpty(cwpConfigs.themeStoreMasterId) ? "UsingResVersion" : "UsingThemeStoreResVersion", "");
        configs.put(CwpUtils.getComponentName(cwpConfigs.renderType, isSameTypeWallpaper, applyWhich), cwpConfigs);
        String newResVersion = cwpConfigs.getResVersion();
        String newResId = cwpConfigs.getResId();

        String newResDir = CwpUtils.getWallpaperCachePath(context, cwpConfigs.renderType)
                +
                File.separator + newResId;
        // DIY类型的UnifiedWallpaper目录再加上配置id
        if ("unifiedwallpaper".equalsIgnoreCase(cwpConfigs.renderType)
                && "DIYWallpaper".equalsIgnoreCase(cwpConfigs.subType)) {
            newResDir = CwpUtils.getWallpaperCachePath(context, cwpConfigs.renderType)
                    + File.separator
                    + newResId + File.separator + cwpConfigs.configId;
        }

        // The screen flag is appended with no separator. For example, res id "abc" with FLAG_LOCK
        // (2) gives ".../abc2". Any other value, such as 0, leaves the directory unsuffixed.
        if (applyWhich == WallpaperManager.FLAG_LOCK || applyWhich == WallpaperManager.FLAG_SYSTEM) {
            newResDir = newResDir + applyWhich;// 锁屏和桌面不共用
        }
        LogUtils.debug("CwpManager", "update wallpaper:" + "\noldResDir = " + oldResDir + ", oldResVersion = " + oldResVersion
                + "\nnewResDir = " + newResDir + ", newResVersion = " + newResVersion);
        boolean isResDirChanged = !TextUtils.equals(newResDir, oldResDir);
        boolean isResVersionChanged = !TextUtils.equals(newResVersion, oldResVersion);
        boolean isOneShotRenderType = "oneshotwallpaper".equalsIgnoreCase(cwpConfigs.renderType);
        // One-shot wallpapers are saved and re-announced even when neither the directory nor the
        // version changed.
        if (isResDirChanged || isResVersionChanged || isOneShotRenderType) {
            saveUsingResInfo(context, newResDir, cwpConfigs, applyWhich);
            notifyResourceChanged(clientPackage, cwpConfigs.renderType, isSameTypeWallpaper, applyWhich);
            // The old directory is deleted only after the new info is saved and listeners are
            // told, and only when the path itself changed; a version bump in place keeps it.
            if (isResDirChanged) {
                FileUtils.deleteRecursively(new File(oldResDir));
            }
        }
        // Removing the listener makes each pending callback fire once; code 0 goes with the
        // component name used for this wallpaper.
        ColorfulResultListener listener = removeResultListener(clientPackage);
        if (listener != null) {
            String svcName = CwpUtils.getComponentName(cwpConfigs.renderType, isSameTypeWallpaper, applyWhich);
            LogUtils.debug("CwpManager", "updateWallpaper->onResultCallback pkg=" + clientPackage
                    + " renderType=" + cwpConfigs.renderType + " service=" + svcName);
            listener.onResultCallback(0, svcName);
        }
        // Goes through the singleton, which is this object, so any earlier setEnabled(false) is
        // undone on every update.
        CwpManager.getInstance().setEnabled(true);
        StatisticsUtils.sendUsingColorThemeEvent(context, newResId, cwpConfigs.englishName, newResVersion);
    }

    public void clearUsingResInfo(Context context, String type, int whichScreen) {
        SharedPreferences sp = getUsingResPreferences(context, type, whichScreen);
        if (sp == null) {
            LogUtils.error("CwpManager", "clearUsingResInfo. SharedPreferences is null");
            return;
        }
        sp.edit().clear().apply();
    }

    public String getClientPackage() {
        return clientPackage;
    }

    /**
     * Builds an engine from a directory and a parsed config; only the config's renderType,
     * scriptFile and scriptFormat are used.
     */
    public ColorfulEngine getColorfulEngineFromPath(String filePath, CwpConfigs validConfig) throws IllegalAccessException, ClassNotFoundException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (validConfig == null) {
            throw new ColorfulException("getColorfulEngineFromPath validConfigs is null");
        }
        return createColorfulEngine(filePath, validConfig.renderType, validConfig.scriptFile, validConfig.scriptFormat);
    }

    /**
     * Only null arguments are rejected here; empty strings, like getCurColorfulEngine's defaults,
     * go on to the reflective lookup. The params object is built first and then handed to the
     * engine constructor.
     */
    public ColorfulEngine createColorfulEngine(String resDir, String renderType, String scriptFile, String scriptFormat) throws IllegalAccessException, ClassNotFoundException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (resDir == null) {
            throw new ColorfulException("getColorfulEngineFromPath cacheDir is null");
        }
        if (renderType == null) {
            throw new ColorfulException("getColorfulEngineFromPath renderType is null");
        }
        if (scriptFile == null) {
            throw new ColorfulException("getColorfulEngineFromPath scriptFile is null");
        }
        if (scriptFormat == null) {
            throw new ColorfulException("getColorfulEngineFromPath scriptFormat is null");
        }
        return reflectEngine(renderType,
                createEngineParams(
                        renderType, resDir, scriptFile, scriptFormat));
    }

    public ColorfulResultListener getResultListener(String clientPackage) {
        return resultListeners.get(clientPackage);
    }

    /**
     * A missing preferences object throws even for "render_design", which is checked afterwards.
     * Any reflective or ColorfulException failure is logged and reported, and null is returned.
     * The client package is still restored in that case.
     */
    public ColorfulEngine getCurColorfulEngine(Context context, String type, int whichScreen) {
        SharedPreferences usingResPreferences = getUsingResPreferences(context, type, whichScreen);
        if (usingResPreferences == null) {
            throw new ColorfulException("getCurColorfulEngine. SharedPreferences is null");
        }
        if (TextUtils.equals(type, "render_design")) {
            return new CwpEngineRenderDesign();
        } else {
            String resId = usingResPreferences.getString("UsingThemeStoreResMasterId", "");
            if (!TextUtils.isEmpty(resId)) {
                StatisticsUtils.setThemeId(resId);
            }
            String resDir = usingResPreferences.getString("UsingResDir", "");
            String renderType = usingResPreferences.getString("UsingResRenderType", "");
            String scriptFile = usingResPreferences.getString("UsingResScriptFile", "");
            String scriptFormat = usingResPreferences.getString("UsingResScriptFormat", "");
            ColorfulEngine engine = null;
            try {
                engine = createColorfulEngine(resDir, renderType, scriptFile, scriptFormat);
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                     InstantiationException | IllegalAccessException | ColorfulException e) {
                LogUtils.errorWithCause("CwpManager", "getCurColorfulEngine.", e);
                StatisticsUtils.reportScriptParseFailed("CwpManager", "getCurColorfulEngine error! " + e.getMessage());
            }
            loadClientPackage(context, type, whichScreen);
            return engine;
        }
    }

    /**
     * Uses the same-type flag of whichever package is held in clientPackage at the time of the
     * call.
     */
    public CwpConfigs getCurrentConfigs(String type, int whichScreen) {
        return this.configs.get(CwpUtils.getComponentName(type, isCurrentSameType(), whichScreen));
    }

    public CwpConfigs getConfigs(String type, boolean isSameTypeWallpaper, int applyWhich) {
        return this.configs.get(CwpUtils.getComponentName(type, isSameTypeWallpaper, applyWhich));
    }

    /**
     * Example: renderType "NormalVideo" resolves
     * "com.heytap.colorfulengine.wallpaper.rendertype.normalvideo.ParamsBean".
     */
    public Class findParamsClass(String renderType) throws ClassNotFoundException {
        return Class.forName(
                "com.heytap.colorfulengine.wallpaper.rendertype." +
                        renderType.toLowerCase() +
                        "." + "ParamsBean");
    }

    public Bitmap getPatternGlassBitmap(String bitmapName) {
        return patternGlassBitmaps.get(bitmapName);
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * Looks only at the non-same-type config. When it is missing or its id is empty, the fallback
     * is the stored theme-store master id, not a config id, so a package without one yields "" or
     * null.
     */
    public String getResId(Context context, String type, int applyWhich) {
        CwpConfigs configs = getConfigs(type, false, applyWhich);
        if (configs == null || TextUtils.isEmpty(configs.getResId())) {
            SharedPreferences usingResPreferences = getUsingResPreferences(context, type, applyWhich);
            if (usingResPreferences == null) {
                LogUtils.error("CwpManager", "getResId. SharedPreferences is null");
                return null;
            }
            return usingResPreferences.getString("UsingThemeStoreResMasterId", null);
        }
        return configs.getResId();
    }

    public IStickDrawFirstFrameListener getDrawFirstFrameListener() {
        return drawFirstFrameListener;
    }

    /**
     * Same fallback pattern as getResId: the in-memory config first, then the stored
     * "UsingResSubType".
     */
    public String getSubType(Context context, String type, int applyWhich) {
        CwpConfigs configs = getConfigs(type, false, applyWhich);
        if (configs == null || TextUtils.isEmpty(configs.subType)) {
            SharedPreferences usingResPreferences = getUsingResPreferences(context, type, applyWhich);
            if (usingResPreferences == null) {
                LogUtils.error("CwpManager", "getSubType. SharedPreferences is null");
                return null;
            }
            return usingResPreferences.getString("UsingResSubType", null);
        }
        return configs.subType;
    }

    public SuperWallpaperResource getSuperWallpaperResource(String renderType) {
        SuperWallpaperResource superWallpaperResource = superWallpaperResources.get(renderType);
        LogUtils.error("CwpManager", "getSuperWallpaperResource, type: " + renderType + ", superWallpaperResource: " + superWallpaperResource);
        return superWallpaperResource;
    }

    // 两个屏幕条件同时满足时使用带后缀"2"的key
    public String getResourceKey(Context context, String resourceKey) {
        if (ScreenUtil.isCouiFoldedTablet(context) && ScreenUtil.isCouiFeatureEnabled(context)) {
            resourceKey = resourceKey + "2";
        }
        return resourceKey;
    }

    /**
     * Picks one preferences file per component. For the four named components, the base name
     * (applyWhich 0) is compared with the name for applyWhich; when they differ the number is
     * appended, as in "UsingResInfo2". Every other type shares "UsingResStickInfo" across screens.
     */
    public SharedPreferences getUsingResPreferences(Context context, String type, int applyWhich) {
        String componentName = CwpUtils.getComponentName(type, false, 0);
        String spFileName;
        if (componentName.equalsIgnoreCase(CwpUtils.cwpServiceName)) {
            spFileName = componentName.equals(CwpUtils.getComponentName(type, false, applyWhich)) ? "UsingResInfo" : "UsingResInfo" + applyWhich;
        } else if (componentName.equalsIgnoreCase(CwpUtils.rippleServiceName)) {
            spFileName = componentName.equals(CwpUtils.getComponentName(type, false, applyWhich)) ? "UsingResRippleInfo" : "UsingResRippleInfo" + applyWhich;
        } else if (componentName.equalsIgnoreCase(CwpUtils.unifiedServiceName)) {
            spFileName = componentName.equals(CwpUtils.getComponentName(type, false, applyWhich)) ? "UsingResUIEngineInfo" : "UsingResUIEngineInfo" + applyWhich;
        } else if (CwpUtils.oneshotServiceName.equalsIgnoreCase(componentName)) {
            spFileName = componentName.equals(CwpUtils.getComponentName(type, false, applyWhich)) ? "UsingResOneshotInfo" : "UsingResOneshotInfo" + applyWhich;
        } else {
            spFileName = "UsingResStickInfo";
        }
        return AppUtils.getSharedPreferences(context, spFileName, Context.MODE_PRIVATE);
    }

    /**
     * The engine class needs a public constructor taking EngineParams; an exception thrown inside
     * it arrives wrapped in InvocationTargetException.
     */
    private ColorfulEngine reflectEngine(String renderType, EngineParams bean)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (bean == null) {
            throw new ColorfulException("reflectCwpEngine bean is null");
        }
        Class clazz = findEngineClass(renderType);
        Constructor constructor = clazz.getConstructor(EngineParams.class);
        return (ColorfulEngine) constructor.newInstance(bean);
    }

    /**
     * The params class needs a public (String, String, String) constructor receiving the
     * directory, the script file and the format in that order. Its instance must be an
     * EngineParams for the cast to succeed.
     */
    private EngineParams createEngineParams(String renderType, String filePath,
                                            String scriptFile, String scriptFormat)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class clazz = findParamsClass(renderType);
        Constructor constructor = clazz.getConstructor(String.class, String.class, String.class);
        return (EngineParams) constructor.newInstance(filePath, scriptFile, scriptFormat);
    }

    /**
     * Resolved from the same lowercased package as findParamsClass, so each render type must
     * supply both classes.
     */
    private Class findEngineClass(String renderType) throws ClassNotFoundException {
        return Class.forName(
                "com.heytap.colorfulengine.wallpaper.rendertype." +
                        renderType.toLowerCase() + "." + "CwpEngineImp");
    }

    /**
     * The containsKey check stops get from unboxing null for a package never recorded; such a
     * package counts as false.
     */
    private boolean wasPreviousSameType() {
        return previousSameType.containsKey(clientPackage) && previousSameType.get(clientPackage);
    }

    private boolean isCurrentSameType() {
        return currentSameType.containsKey(clientPackage) && currentSameType.get(clientPackage);
    }

    /**
     * Writes every value getCurColorfulEngine and getSubType read back. Both version keys are
     * written so that updateWallpaper can compare whichever one applies. apply writes
     * asynchronously.
     */
    private void saveUsingResInfo(Context context, String wallpaperPath, CwpConfigs configs, int whichScreen) {
        SharedPreferences usingResPreferences = getUsingResPreferences(context, configs.renderType, whichScreen);
        if (usingResPreferences == null) {
            LogUtils.error("CwpManager", "saveUsingResInfo. SharedPreferences is null");
            return;
        }
        usingResPreferences.edit()
                .putString("UsingResDir", wallpaperPath)
                .putString("UsingResVersion", configs.curVersion)
                .putString("UsingResRenderType", configs.renderType)
                .putString("UsingResSubType", configs.subType)
                .putString("UsingResScriptFile", configs.scriptFile)
                .putString("UsingResScriptFormat", configs.scriptFormat)
                .putString("UsingThemeStoreResMasterId", configs.themeStoreMasterId)
                .putString("UsingThemeStoreResVersion", configs.themeStoreResVersion)
                .apply();
    }

    // 保存当前的客户端包名
    private void saveClientPackage(Context context, String type, int whichScreen) {
        SharedPreferences usingResPreferences = getUsingResPreferences(context, type, whichScreen);
        if (usingResPreferences == null) {
            LogUtils.error("CwpManager", "saveUsingResInfo. SharedPreferences is null");
            return;
        }
        usingResPreferences.edit().putString("ClientPackage", clientPackage).apply();
    }

    /**
     * Overwrites clientPackage with the stored value, or null if none was saved; later same-type
     * lookups then use that package.
     */
    private void loadClientPackage(Context context, String type, int whichScreen) {
        SharedPreferences usingResPreferences = getUsingResPreferences(context, type, whichScreen);
        if (usingResPreferences == null) {
            LogUtils.error("CwpManager", "saveUsingResInfo. SharedPreferences is null");
            return;
        }
        this.clientPackage = usingResPreferences.getString("ClientPackage", null);
    }

    /**
     * Callbacks for engines registered through addListener, called by notifyResourceChanged and
     * notifyConfigurationChanged.
     */
    interface ResourceListener {
        void onResourceDirChanged(String clientPackage);

        void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * Does nothing on either callback, for callers that need a ResourceListener but want no
     * reaction.
     */
    static class EmptyResourceListener implements ResourceListener {

        @Override
        public void onResourceDirChanged(String clientPackage) {
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }
    }

    public interface ContentChangeListener {
        void onContentChanged();
    }

    public interface SuperWallpaperListener {
        void onContentChanged();
    }
}
