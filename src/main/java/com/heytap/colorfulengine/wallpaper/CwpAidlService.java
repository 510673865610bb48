/*
 * Bound AIDL service that lets client apps query and switch the custom wallpaper. One
 * IColorfulWallpaper stub is returned from onBind; its query methods read the current configs from
 * the CwpManager singleton, defaulting to the "interactivewallpaper" type. Switching methods
 * resolve the caller's package from the Binder UID, reject packages outside the whitelist, record
 * the theme id for statistics, and hand the work to the task thread pool, reporting results
 * through the caller's listener. CwpManager's enabled flag serves as a shared busy gate across
 * calls, and onUnbind clears the stick first-frame listener.
 */
package com.heytap.colorfulengine.wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Surface;

import com.heytap.colorfulengine.ColorfulAidlService;
import com.heytap.colorfulengine.ColorfulResultListener;
import com.heytap.colorfulengine.IColorfulWallpaper;
import com.heytap.colorfulengine.IStickDrawFirstFrameListener;

import java.io.File;

import app.common.AppUtils;
import app.common.CwpUtils;
import app.common.FileUtils;
import app.common.LogUtils;
import app.common.StatisticsUtils;

/**
 * 自定义壁纸通信服务类，用于接收和调用客户端发过来的方法
 */
public class CwpAidlService extends ColorfulAidlService {
    private static final String TAG = "CwpAidlService";

    /**
     * Single stub instance shared by all bindings; its synchronized methods lock on this object,
     * so switch requests run one at a time.
     */
    private final IColorfulWallpaper.Stub binder = new IColorfulWallpaper.Stub() {

        @Override
        public boolean isRenderTypeSupport(String type) {
            try {
                // findParamsClass throwing ClassNotFoundException is treated the same as returning
                // null: the type is unsupported.
                return CwpManager.getInstance().findParamsClass(type) != null;
            } catch (ClassNotFoundException e) {
                LogUtils.errorWithCause(TAG, "isRenderTypeSupport.", e);
            }
            return false;
        }

        @Override
        public void addSurface(int wallpaperType, String surfaceId, Surface surface, ColorfulResultListener listener) {
            addSurface2(wallpaperType, surfaceId, surface, listener);
        }

        @Override
        public String getTargetEngineVersion() {
            return getTargetEngineVersionByType("interactivewallpaper");
        }

        @Override
        public String getTargetEngineVersionByType(String resourceType) {
            // Returns "" rather than null when no config exists for the type, so callers never
            // receive null.
            CwpConfigs configs = CwpManager.getInstance().getCurrentConfigs(resourceType, 0);
            if (configs != null) {
                return configs.engineVersion;
            }
            return "";
        }

        @Override
        public String getUsingResourceId() {
            return getUsingResourceIdByType("interactivewallpaper");
        }

        @Override
        public String getUsingResourceIdByType(String resourceType) {
            CwpConfigs configs = CwpManager.getInstance().getCurrentConfigs(resourceType, 0);
            if (configs != null) {
                return configs.getResId();
            }
            return "";
        }

        @Override
        public String getUsingResourceVersion() {
            return getUsingResourceVersionByType("interactivewallpaper");
        }

        @Override
        public String getUsingResourceVersionByType(String resourceType) {
            CwpConfigs configs = CwpManager.getInstance().getCurrentConfigs(resourceType, 0);
            if (configs != null) {
                return configs.getResVersion();
            }
            return "";
        }

        @Override
        public String getServerEngineVersion() {
            return AppUtils.getVersionName(getApplicationContext());
        }

        @Override
        public void clearWallpaperResource(String resourceId) {
            clearWallpaperResourceByType(resourceId, "interactivewallpaper");
        }

        // Caller identity must be read here on the Binder thread; a null package name means the
        // UID could not be resolved and nothing is deleted.
        @Override
        public void clearWallpaperResourceByType(String resourceId, String resourceType) {
            LogUtils.debug(TAG, "clearWallpaperResource resourceId=" + resourceId);
            final int callingUid = Binder.getCallingUid();
            final String callingPkg = getPackageManager().getNameForUid(callingUid);
            if (callingPkg == null) {
                LogUtils.error(TAG, "callingPkg is null callingUid=" + callingUid);
                return;
            }
            if (CwpUtils.isTrustedPackage(callingPkg)) {
                // Deletes <wallpaper cache path for resourceType>/<resourceId>; non-whitelisted
                // callers are silently ignored with no callback.
                boolean deleteSucceed = FileUtils.deleteRecursively(
                        new File(CwpUtils.getWallpaperCachePath(CwpAidlService.this, resourceType)
                                + File.separator + resourceId));
                LogUtils.debug(TAG, "clearWallpaperResource callingUid=" + callingUid
                        + " deleteSucceed=" + deleteSucceed);
            }
        }

        @Override
        public synchronized void setWallpaperPath(String resourceId, Uri path,
                                                  ColorfulResultListener listener, Bundle reserved) {
            final int callingUid = Binder.getCallingUid();
            final String callingPkg = getPackageManager().getNameForUid(callingUid);
            LogUtils.debug(TAG, "setWallpaperPath. " + resourceId + " " + path + " "
                    + (reserved != null ? reserved.toString() : ""));
            // Whitelist rejection answers with code 101 and leaves the busy flag untouched.
            if (!CwpUtils.isTrustedPackage(callingPkg)) {
                if (listener != null) {
                    listener.onResultCallback(101, "pkg is not in the white list");
                }
                return;
            }
            // A disabled manager means an earlier apply is still in progress, so this request is
            // refused with code 402 instead of queued.
            if (!CwpManager.getInstance().isEnabled()) {
                if (listener != null) {
                    listener.onResultCallback(402, "Another wallpaper is applying.");
                }
                LogUtils.error(TAG, "setWallpaperPath. Another wallpaper is applying.");
                return;
            }

            // Theme id is set before any work starts so statistics reported during the apply carry
            // it.
            applyResourceMasterId(reserved);
            CwpManager.getInstance().setUpdatingStickRes(isStickUri(path));
            // Marks the manager busy before applying; only the synchronous success path below
            // restores it, so a later request during the asynchronous path gets code 402.
            CwpManager.getInstance().setEnabled(false);
            // Listener is stored under resourceId before setWallpaper runs, so whichever path
            // completes the apply can find it.
            CwpManager.getInstance().putResultListener(resourceId, listener);
            if (setWallpaper(resourceId, path, listener, reserved)) {
                CwpManager.getInstance().setEnabled(true);
                LogUtils.debug(TAG, "setWallpaperPath successful");
                return;
            }

            // Bundle "type" selects the task: "gif" and "super_wallpaper" get dedicated tasks,
            // anything else, including a null bundle, uses ChangeWallpaperRunnable.
            if (reserved != null && TextUtils.equals(reserved.getString("type"), "gif")) {
                // callingUid is captured here because Binder.getCallingUid on a pool thread would
                // return this process's own UID, not the client's.
                getTaskThreadPool().execute(new GifWallpaperTask(getApplicationContext(), resourceId, path,
                        reserved, callingUid));
            } else if (reserved != null && TextUtils.equals(reserved.getString("type"), "super_wallpaper")) {
                getTaskThreadPool().execute(new SuperWallpaperRunnable(getApplicationContext(), resourceId, path,
                        reserved));
            } else {
                getTaskThreadPool().execute(new ChangeWallpaperRunnable(getApplicationContext(), resourceId, path,
                        reserved, callingUid));
            }
        }

        @Override
        public synchronized void setStickWallpaperPath(String resourceId, Uri path,
                                                       ColorfulResultListener listener, Bundle reserved, IStickDrawFirstFrameListener drawListener) {
            // Stores the draw listener before delegating; the nested synchronized call re-enters
            // the same lock, so it does not block.
            CwpManager.getInstance().setDrawFirstFrameListener(drawListener);
            setWallpaperPath(resourceId, path, listener, reserved);
        }

        /**
         * 仅接受白名单应用调用，tag 必须为 render_design，
         * 校验通过后在线程池中异步切换设计器渲染，结果通过 listener 回调
         */
        @Override
        public synchronized void enableWallpaperExtension(String tag, Bundle bundle, ColorfulResultListener listener) {
            try {
                final int callingUid = Binder.getCallingUid();
                final String callingPkg = getPackageManager().getNameForUid(callingUid);
                LogUtils.debug(TAG, "setWallpaperPath " + callingPkg);
                if (!CwpUtils.isTrustedPackage(callingPkg)) {
                    LogUtils.debug(TAG, "enableWallpaperExtension, pkg error");
                    if (listener != null) {
                        listener.onResultCallback(1000, "pkg is not white");
                    }
                    return;
                }
                LogUtils.debug(TAG, "enableWallpaperExtension, tag is " + tag);
                if (TextUtils.isEmpty(tag)) {
                    if (listener != null) {
                        listener.onResultCallback(1001, "tag is null");
                    }
                    return;
                } else if (!TextUtils.equals(tag, "render_design")) {
                    if (listener != null) {
                        listener.onResultCallback(1001, "tag is not render_design");
                    }
                    return;
                }
                applyResourceMasterId(bundle);
                // Work runs off the Binder thread, so the client gets its result only via the
                // listener passed to the runnable.
                getTaskThreadPool().execute(new ChangeRenderDesignRunnable(getApplicationContext(), callingPkg, bundle, listener));
            } catch (Exception e) {
                // 捕获异常后把错误回调给调用方
                if (listener != null) {
                    listener.onResultCallback(1002, "remote error is = " + e.getMessage());
                }
            }
        }

        // Prefers the "themestore_res_master_id" bundle value; a null bundle or empty value falls
        // back to the theme id from CwpUtils.
        private void applyResourceMasterId(Bundle bundle) {
            String resMasterId = null;
            if (bundle != null) {
                resMasterId = bundle.getString("themestore_res_master_id");
            }
            if (TextUtils.isEmpty(resMasterId)) {
                resMasterId = CwpUtils.getThemeId(getApplicationContext());
            }
            StatisticsUtils.setThemeId(resMasterId);
        }

        private boolean isStickUri(Uri path) {
            String uri = null;
            if (path != null) {
                uri = path.toString();
            }
            if (TextUtils.isEmpty(uri)) {
                return false;
            }
            return uri.contains("stick");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        LogUtils.debug(TAG, "onBind.");
        // Every bind gets the same stub, so state held in CwpManager is shared across clients.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.debug(TAG, "onUnbind.");
        // Drops the stick first-frame listener so a disconnected client's callback is no longer
        // held or invoked.
        CwpManager.getInstance().setDrawFirstFrameListener(null);
        return super.onUnbind(intent);
    }
}
