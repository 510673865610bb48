/*
 * Validates and applies one wallpaper change request for a caller package. run() stores a start
 * timestamp, checks the package against the calling UID and the trusted list, reads wp.config from
 * a directory (when the URI ends with "wallpaper") or from a zip, and checks the required engine
 * version. It then builds a cache path, copies or extracts the resources there, builds an engine
 * from them and hands it to the manager. Checks report failure through fail(), which throws
 * ChangeWallpaperException. That exception's constructor notifies the caller's listener, and run()
 * catches it and re-enables the manager.
 */
package com.heytap.colorfulengine.wallpaper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import com.heytap.colorfulengine.ColorfulException;
import app.common.AppUtils;
import app.common.CwpUtils;
import app.common.FileUtils;
import app.common.LogUtils;
import app.common.StatisticsUtils;
import app.common.StreamUtils;
import app.common.WallpaperUtils;

/**
 * Single-use: every field is set once in the constructor, and the helpers read the request from
 * the fields rather than from parameters.
 */
public class ChangeWallpaperRunnable implements Runnable {
    private static final String TAG = "ChangeWallpaperRunnable";
    private Context context;
    /**
     * May be null; parseConfigs and CwpUtils.getApplyWhich read it.
     */
    private Bundle extras;
    /**
     * Key under which the manager holds the timestamp and listener that fail() clears.
     */
    private String packageName;
    private int callingUid;
    private CwpManager manager;
    /**
     * A file URI of a directory when its string ends with "wallpaper", otherwise a URI of a zip
     * opened through the ContentResolver; may be null until checkZipFileUri runs.
     */
    private Uri wallpaperUri;

    /**
     * Uses the same suffix test as getConfigs, so resources come from the same kind of source as
     * the configs.
     */
    private boolean cacheRes(Context context, Uri uri, String resPath) {
        if (uri.toString().endsWith("wallpaper")) {
            return cacheResFromDir(uri, resPath);
        } else {
            return cacheResFromZip(context, uri, resPath);
        }
    }

    @SneakyThrows
    private boolean cacheResFromDir(Uri uri, String resPath) {
        File resDir = new File(resPath);
        // 先清除旧资源
        if (resDir.exists()) {
            // Deleting first keeps files from an earlier apply to the same resPath from mixing
            // with the new set.
            FileUtils.deleteRecursively(resDir);
        }
        // mkdirs returns false both when it fails and when the directory already exists; the
        // result is only logged, and copyDir tries again and fails if the directory is still
        // missing.
        boolean isDirExist = resDir.mkdirs();
        LogUtils.debug(TAG, "cacheResFromDir: cacheRes not exist. mkdirs=" + isDirExist
                + " path: " + resPath);

        // File(URI) accepts only absolute file: URIs; any other scheme throws
        // IllegalArgumentException, which run's generic catch handles.
        File wallpaperDir = new File(new URI(uri.toString()));
        if (!(wallpaperDir.isDirectory())) {
            LogUtils.error(TAG, "getNewCwpConfigsFromDir. WallpaperDir isn't exist.");
            // fail throws, so copyDir is never reached for a missing source directory.
            fail(202, "WallpaperDir isn't exist.");
        }

        return copyDir(wallpaperDir.getAbsolutePath(), resPath);
    }

    private boolean cacheResFromZip(Context context, Uri uri, String resPath) {
        File resDir = new File(resPath);
        // 先清除旧资源
        if (resDir.exists()) {
            FileUtils.deleteRecursively(resDir);
        }
        boolean isDirExist = resDir.mkdirs();
        LogUtils.debug(TAG, "cacheResFromZip: cacheRes not exist. mkdirs=" + isDirExist
                + " path: " + resPath);

        ZipInputStream zin = null;
        ContentResolver resolver = context.getContentResolver();
        ZipEntry ze = null;
        try {
            // The canonical form resolves ".." and symlinks, so the prefix test below compares
            // real locations.
            String resDirPath = resDir.getCanonicalPath();
            zin = new ZipInputStream(resolver.openInputStream(uri));
            while ((ze = zin.getNextEntry()) != null) {
                File saveFile = new File(resPath, ze.getName());
                String savePath = saveFile.getCanonicalPath();
                // Each entry must resolve to resDir itself or below it; with resDir /cache/a, the
                // entry "../b" resolves to /cache/b and is rejected, and the separator suffix also
                // rejects a sibling such as /cache/ab. SecurityException is not an IOException, so
                // it leaves this method and reaches run's generic catch without a listener
                // callback.
                if (!savePath.equals(resDirPath)
                        && !savePath.startsWith(resDirPath + File.separator)) {
                    throw new SecurityException("There is a risk of path crossing! " +
                            "required dir: " + resPath);
                }

                if (ze.isDirectory()) {
                    isDirExist = saveFile.mkdirs();
                    LogUtils.debug(TAG, "mkdirs result: " + isDirExist);
                } else {
                    // getSize returns -1 when the entry header does not record the size; the value
                    // is passed on unchanged.
                    final long size = ze.getSize();
                    FileOutputStream fout = null;
                    LogUtils.debug(TAG, "cacheResFromZip. name=" + saveFile.getAbsolutePath()
                            + ", size=" + size);
                    // 存储文件夹
                    if (saveFile.getParentFile() != null) {
                        if (!(saveFile.getParentFile().exists())) {
                            isDirExist = saveFile.getParentFile().mkdirs();
                            LogUtils.debug(TAG, "parent dir not exit, mkdirs result: "
                                    + isDirExist);
                        }
                    } else {
                        // A false result makes applyWallpaper fail with 201; the finally block
                        // still closes zin.
                        return false;
                    }
                    // ZipInputStream is an InflaterInputStream whose read stops at the end of the
                    // current entry, so this buffers just this entry.
                    byte entryBytes[] = readBytes(zin);
                    if (entryBytes == null) {
                        // The partial cache directory is removed before fail throws, so no
                        // half-extracted set stays behind.
                        zin.closeEntry();
                        FileUtils.deleteRecursively(resDir);
                        fail(201, "getByte is null fileName="
                                + saveFile.getAbsolutePath());
                    }
                    ByteArrayInputStream ins = null;
                    try {
                        ins = new ByteArrayInputStream(entryBytes);
                        fout = new FileOutputStream(saveFile);
                        StreamUtils.decompressCopy(ins, size, fout);
                    } catch (IOException e) {
                        // fail throws from inside the catch; the finally block still closes both
                        // streams.
                        fail(201, "IOException:" + e.getMessage());
                    } finally {
                        StreamUtils.closeQuietly(ins, fout);
                    }
                }
            }
            zin.closeEntry();
        } catch (IOException e) {
            String entryName = "null";
            if (ze != null) {
                entryName = ze.getName();
            }
            fail(201, "IOException:" + e.getMessage() + ": entry=" +
                    entryName);
            return false;
        } finally {
            StreamUtils.closeQuietly(zin);
        }
        return true;
    }

    /**
     * An unparsable engineVersion leaves requiredVersion at 0, so the check then passes for any
     * current version of 0 or more; for example required "120" against current 118 fails with 109.
     */
    private void checkEngineVersion(CwpConfigs configs) {
        int currentVersion = AppUtils.getVersionCode(context);
        int requiredVersion = 0;
        try {
            requiredVersion = Integer.parseInt(configs.engineVersion);
        } catch (NumberFormatException e) {
            LogUtils.error(TAG, "checkEngineVersion. engineVersion format failed: 10"
                    + configs.engineVersion);
        }

        LogUtils.debug(TAG, "checkEngineVersion. current: 10" + currentVersion + ", required： 10"
                + requiredVersion);
        if (requiredVersion > currentVersion) {
            fail(109, "required engine version is too high. required:" + requiredVersion
                    + ", current:" + currentVersion);
        }
    }

    private void checkPackage(Context context, String packageName, int callingUid) {
        // fail throws, so the equals call below never sees null.
        if (packageName == null) {
            fail(103, "pkg is null");
        }
        if (packageName.equals("")) {
            fail(104, "pkg is empty");
        }

        // UID 校验
        String pkgByUid = context.getPackageManager().getNameForUid(callingUid);
        LogUtils.debug(TAG, "checkPackage callingUid=" + callingUid);
        if (pkgByUid == null) {
            fail(105, "callingUid=" + callingUid);
        }
        if (pkgByUid.equals("")) {
            fail(106, "callingUid=" + callingUid);
        }
        String[] pkgsByUid = context.getPackageManager().getPackagesForUid(callingUid);
        // Passes when the UID's name equals packageName or packageName is among the UID's
        // packages; a shared-UID caller whose name differs still passes if its package is listed.
        if (!pkgByUid.equals(packageName)
                && (pkgsByUid == null || !Arrays.asList(pkgsByUid).contains(packageName))) {
            fail(105, "pkg does not match callingUid=" + callingUid);
        }


        // 包名白名单校验
        if (!CwpUtils.isTrustedPackage(packageName)) {
            fail(101, "pkg is not in the white list");
        }
    }

    private void checkZipFileUri(Uri zipFileUri) {
        if (zipFileUri == null) {
            fail(102, "zipFileUri is null");
        }
    }

    /**
     * Returns null instead of throwing, so the caller can delete the partial cache before failing;
     * ZipException, a subclass of IOException, is reported as an unknown format and any other
     * IOException as an I/O error.
     */
    private byte[] readBytes(InflaterInputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            byte[] bytes = outputStream.toByteArray();
            outputStream.close();
            return bytes;
        } catch (IOException e) {
            LogUtils.errorWithCause(TAG, "getByte.", e);
            String errorCode;
            if (e instanceof ZipException) {
                errorCode = "unzip_unknown_format";
            } else {
                errorCode = "unzip_io";
            }
            StatisticsUtils.reportUnzipFailed(errorCode, e.getMessage());
            return null;
        }
    }

    /**
     * The reflective exceptions come from the manager building the engine from the cached path;
     * the cause's message is preferred because InvocationTargetException wraps the error thrown by
     * the invoked code.
     */
    private ColorfulEngine getCwpEngineFromCache(String resPath, CwpConfigs validConfigs) {
        ColorfulEngine cwpEngine = null;
        if (validConfigs == null) {
            LogUtils.error(TAG, "getCwpEngineFromCache. validConfigs is null");
            return null;
        }
        try {
            cwpEngine = manager.getColorfulEngineFromPath(resPath, validConfigs);
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException
                | IllegalAccessException | ClassNotFoundException | ColorfulException e){
            String message = e.getMessage();
            if (e.getCause() != null) {
                message = e.getCause().getLocalizedMessage();
                LogUtils.error(TAG, "getCwpEngineFromCache." + e.getCause().getLocalizedMessage());
            }
            fail(205, e.getClass().getName()
                    + " " + message);
            AppUtils.killCurrentProcess();
        }
        return cwpEngine;
    }


    @SneakyThrows
    private CwpConfigs getNewCwpConfigsFromDir(Uri uri) {
        File wallpaperDir = new File(new URI(uri.toString()));
        if (!(wallpaperDir.isDirectory())) {
            LogUtils.error(TAG, "getNewCwpConfigsFromDir. WallpaperDir isn't exist.");
            fail(202, "WallpaperDir isn't exist.");
        }
        // wp.config must sit directly in the wallpaper directory, not in a subdirectory.
        String configFilePath = wallpaperDir.getAbsolutePath() + "/wp.config";
        File configFile = new File(configFilePath);
        LogUtils.error(TAG, "getNewCwpConfigsFromDir configFilePath=" + configFilePath);
        if (!(configFile.isFile())) {
            LogUtils.error(TAG, "getNewCwpConfigsFromDir. wp.config isn't exist.");
            fail(204, "wp.config isn't exist.");
        }

        try (FileInputStream is = new FileInputStream(configFile);
             InputStreamReader reader = new InputStreamReader(is, "UTF-8");
             BufferedReader buffReader = new BufferedReader(reader)) {
            return parseConfigs(buffReader);
        } catch (FileNotFoundException e) {
            LogUtils.error(TAG, "getNewCwpConfigsFromDir. wp.config isn't exist. e="
                            + e.getMessage());
            fail(204, "wp.config isn't exist.");
            return null;
        }
    }

    /**
     * Every entry is scanned, and only an entry named exactly "wp.config" at the archive root is
     * parsed; if there are several, the last one wins.
     */
    private CwpConfigs getNewCwpConfigsFromZip(Context context, Uri zipFileUri) {
        ZipEntry ze = null;
        ZipInputStream zin = null;
        InputStream inputStream = null;
        CwpConfigs newCwpConfigs = null;
        BufferedReader reader = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            try {
                inputStream = resolver.openInputStream(zipFileUri);
            } catch (FileNotFoundException e) {
                LogUtils.errorWithCause(TAG, "getNewCwpConfigsFromZip.", e);
                // fail throws here, so a null stream never reaches ZipInputStream.
                fail(202, "zip file not exist.");
            }
            zin = new ZipInputStream(inputStream);
            while ((ze = zin.getNextEntry()) != null) {
                // Not closed per entry, because closing it would also close zin and end the scan.
                reader = new BufferedReader(new InputStreamReader(zin, "UTF-8"));
                if (TextUtils.equals("wp.config", ze.getName())) {
                    try {
                        newCwpConfigs = parseConfigs(reader);
                    } catch (CwpConfigs.ConfigException e) {
                        LogUtils.errorWithCause(TAG, "getNewCwpConfigsFromZip.", e);
                        // Streams are closed before fail throws; the finally block closes them
                        // again quietly.
                        zin.closeEntry();
                        StreamUtils.closeQuietly(zin, inputStream, reader);
                        fail(203, e.getMessage());
                    } catch (ColorfulException e) {
                        LogUtils.errorWithCause(TAG, "getNewCwpConfigsFromZip.", e);
                        zin.closeEntry();
                        StreamUtils.closeQuietly(zin, inputStream, reader);
                        fail(206, e.getMessage());
                    }
                }
            }
            zin.closeEntry();
        } catch (IOException e) {
            LogUtils.errorWithCause(TAG, "getNewCwpConfigsFromZip.", e);
            fail(201, "IOException:" + e.getMessage());
        } finally {
            StreamUtils.closeQuietly(zin, inputStream);
            StreamUtils.closeQuietly(reader);
        }

        // Reached when no entry matched, or when wp.config parsed to null.
        if (newCwpConfigs == null) {
            fail(204, "wp.config not exist");
        }

        return newCwpConfigs;
    }

    /**
     * When extras are present, the theme store id and version are overwritten, defaulting to ""
     * for absent keys; when extras is null, the parsed values stay.
     */
    private CwpConfigs parseConfigs(Reader reader) throws IOException {
        CwpConfigs configs = CwpConfigs.parse(reader);
        if (extras != null) {
            configs.themeStoreMasterId = extras.getString("themestore_res_master_id", "");
            configs.themeStoreResVersion = extras.getString("themestore_res_version", "");
        }
        LogUtils.debug(TAG, "parseFromProperties configs=" + configs);
        return configs;
    }

    private void saveWallpaperSetting(final String form, String renderType) {
        LogUtils.debug(TAG, "ChangeWallpaper form " + form + ", renderType = " + renderType);
        // Stored as "<package>-<renderType>", for example "com.example-unifiedwallpaper".
        Settings.System.putString(context.getContentResolver(), "colorful_change_live_wallpaper",
                form + "-" + renderType);
    }
    
    /**
     * Always throws; building the exception notifies and removes the caller's listener. Because
     * the return type is void, callers that must return a value add a return after it.
     */
    private void fail(int errorCode,  String errorMessage) {
        throw new ChangeWallpaperException(packageName, errorCode, errorMessage);
    }

    /**
     * resPath must lie strictly below cachePath; a resId of "../x" gives cachePath/../x, whose
     * canonical path is outside the cache and fails with 203, and a path equal to the base also
     * fails.
     */
    private void checkResPath(String basePath, String resPath) throws IOException {
        String base = new File(basePath).getCanonicalPath();
        String target = new File(resPath).getCanonicalPath();
        if (!target.startsWith(base + File.separator)) {
            fail(203, "res path is outside the cache dir: " + resPath);
        }
    }

    /**
     * Applies the engine and configs as the new wallpaper.
     * @param targetEngine
     * @param targetConfigs
     * @return success or failed
     */
    private boolean updateWallpaper(ColorfulEngine targetEngine, CwpConfigs targetConfigs) {
        if (targetEngine != null && targetConfigs != null) {
            manager.updateWallpaper(context, packageName,
                    targetEngine, targetConfigs, extras);
            return true;
        } else {
            // If both values are null, the message names targetEngine.
            String message = "updateWallpaper. targetEngine is null";
            if (targetEngine != null) {
                message = "updateWallpaper. targetConfigs is null";
            }
            LogUtils.error(TAG, message);
            return false;
        }
    }

    /**
     * 复制目录
     *
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     * @return boolean
     */
    public boolean copyDir(String oldPath, String newPath) {
        try {
            File file = new File(newPath);
            //如果文件夹不存在 则建立新文件夹
            if (!file.exists() && !file.mkdirs()) {
                LogUtils.error(TAG, "copyDir: cannot create dir[" + newPath + "].");
                return false;
            }
            String[] fileList = (new File(oldPath)).list();
            if (fileList == null) {
                LogUtils.error(TAG, "copyDir: oldPath[" + oldPath + "] is invalid.");
                return false;
            }
            File sourceFile;
            for (String fileName : fileList) {
                // Avoids a doubled separator when oldPath already ends with one.
                if (oldPath.endsWith(File.separator)) {
                    sourceFile = new File(oldPath + fileName);
                } else {
                    sourceFile = new File(oldPath + File.separator + fileName);
                }

                if (sourceFile.isDirectory()) {   //如果是子文件夹
                    copyDir(oldPath + "/" + fileName, newPath + "/" + fileName);
                } else if (sourceFile.exists() && sourceFile.isFile() && sourceFile.canRead()) {
                    try (InputStream input = new FileInputStream(sourceFile);
                         FileOutputStream output = new FileOutputStream(newPath + "/" +
                            (sourceFile.getName()))) {
                        byte[] bufferByte = new byte[1024];
                        int len;
                        while ((len = input.read(bufferByte)) != -1) {
                            output.write(bufferByte, 0, len);
                        }
                        // The explicit close calls repeat what try-with-resources does on exit.
                        input.close();
                        output.flush();
                        output.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            fail(201, "copyDir IOException:" + e.getMessage());
            return false;
        }
        return true;
    }

    public CwpConfigs getConfigs(Context context, Uri wallpaperUri) {
        if (wallpaperUri.toString().endsWith("wallpaper")) {
            return getNewCwpConfigsFromDir(wallpaperUri);
        } else {
            return getNewCwpConfigsFromZip(context, wallpaperUri);
        }
    }

    /**
     * Expects validConfigs from getConfigs for the same wallpaperUri, since the engine is built
     * from those configs and the files cached at resPath.
     */
    public void applyWallpaper(String resPath, CwpConfigs validConfigs) {
        if (!cacheRes(context, wallpaperUri, resPath)) {
            fail(201, "cacheRes failed. resPath=" + resPath);
        }
        ColorfulEngine targetEngine = getCwpEngineFromCache(resPath, validConfigs);
        boolean isUpdateSuccess = updateWallpaper(targetEngine, validConfigs);
        if (!isUpdateSuccess) {
            fail(401, "unknow error");
        }
    }

    /**
     * packageName and zipFileUri are validated later in run, where a failure goes through fail and
     * reaches the caller's listener.
     */
    public ChangeWallpaperRunnable(Context appContext, String packageName, Uri zipFileUri,
                                   Bundle extras, int callingUid) {
        if (appContext == null) {
            throw new ColorfulException("ChangeWallpaperRunnable construct appContext is null");
        }
        this.context = appContext;
        this.packageName = packageName;
        this.wallpaperUri = zipFileUri;
        this.extras = extras;
        this.callingUid = callingUid;
        this.manager = CwpManager.getInstance();
    }

    @Override
    public void run() {
        try {
            // Stored before any check, since the exception from fail removes this timestamp by
            // package name.
            manager.putTimestamp(packageName, SystemClock.elapsedRealtime());
            StatisticsUtils.sendChangeWallpaperEvent(context, packageName,
                    AppUtils.getAppName(context, packageName));
            // 1、校验 pkg callingUid zipFileUri
            checkPackage(context, packageName, callingUid);
            checkZipFileUri(wallpaperUri);
            // 2、获取新动态壁纸的配置信息wp.config
            CwpConfigs validConfigs = getConfigs(context, wallpaperUri);
            WallpaperUtils.enableRippleWallpaperIfNeeded(context, validConfigs.renderType);
            // 3、校验 engine version code
            checkEngineVersion(validConfigs);
            // 以上都校验通过后，开启解压工作
            int applyWhich = CwpUtils.getApplyWhich(extras);
            if (applyWhich == 0) {
                saveWallpaperSetting(packageName, validConfigs.renderType);
            }

            String cachePath = CwpUtils.getWallpaperCachePath(context, validConfigs.renderType);
            String resPath = cachePath +
                    File.separator + validConfigs.getResId();
            // DIY unified wallpapers nest one level deeper by configId: cachePath/resId/configId.
            if ("unifiedwallpaper".equalsIgnoreCase(validConfigs.renderType) &&
                "DIYWallpaper".equalsIgnoreCase(validConfigs.subType)) {
                resPath = cachePath +
                        File.separator + validConfigs.getResId() + File.separator + validConfigs.configId;
            }
            if (applyWhich == 2 || applyWhich == 1) {
                resPath += applyWhich;
            }
            // Runs before cacheRes, which deletes whatever exists at resPath.
            checkResPath(cachePath, resPath);

            applyWallpaper(resPath, validConfigs);
            // Reached only when every step succeeded.
            CwpManager.getInstance().setUpdatingStickRes(false);

        } catch (ChangeWallpaperException ce) {
            LogUtils.logException(TAG,ce);
            CwpManager.getInstance().setEnabled(true);
            StatisticsUtils.handleUnzipError(ce.getErrorCode(), ce.getMessage(), packageName, wallpaperUri);
        } catch (ColorfulException ce) {
            LogUtils.logException(TAG, ce);
            CwpManager.getInstance().setEnabled(true);
            StatisticsUtils.reportCrashWithMessage("ChangeWallpaperRunnable run failed!", ce);
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
            CwpManager.getInstance().setEnabled(true);
            StatisticsUtils.reportCrashWithMessage("ChangeWallpaperRunnable run failed!", e);
        }
    }
}
