/*
 * Copies a GIF from a content Uri into latest.gif in a gif folder under the app's files directory,
 * then reports the outcome for one wallpaper key through CwpManager. The constructor only stores
 * its inputs. run checks the Uri, resolves the folder with getWallpaperCachePath and copies with
 * copyFile, then notifies the listener and the content change. Whether run succeeds or throws, its
 * finally block re-enables CwpManager.
 */
package com.heytap.colorfulengine.wallpaper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.heytap.colorfulengine.ColorfulException;
import com.heytap.colorfulengine.ColorfulResultListener;
import com.heytap.colorfulengine.wallpaper.services.GifWallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.common.LogUtils;
import app.common.StatisticsUtils;

/**
 * Prepare next gif wallpaper
 *
 * @hide
 */
public class GifWallpaperTask implements Runnable {

    /** Wallpaper file name */
    private static final String WALLPAPER_FILE_NAME = "latest.gif";
    private static final String TAG = "ChangeWallpaperRunnable";
    private String wallpaperKey;
    private Context context;
    private Uri uri;

    /**
     * Rejects only a null context. A null key or Uri is accepted here, and a null Uri fails later
     * in run with code 102.
     */
    public GifWallpaperTask(Context context, String wallpaperKey, Uri uri, Bundle params, int wallpaperType) {
        if (context == null) {
            throw new ColorfulException("ChangeWallpaperRunnable construct appContext is null");
        }
        this.context = context;
        this.wallpaperKey = wallpaperKey;
        this.uri = uri;
    }

    @Override
    public void run() {
        // Copies the uri content to latest.gif under the gif cache folder, then reports result
        // code 0 to the listener registered for wallpaperKey. A failed copy is reported with
        // code 201 instead, and no content change is announced.
        try {
            checkUri(uri);
            // The context was checked by the constructor, so this call can fail only when
            // getCanonicalPath throws. That arrives as ColorfulException and goes to
            // reportJavaException rather than handleUnzipError.
            String targetDir = getWallpaperCachePath(context);
            boolean cacheRes = copyFile(uri.toString(), targetDir, WALLPAPER_FILE_NAME, context);
            LogUtils.debug(TAG, "cacheRes: " + cacheRes);
            if (!cacheRes) {
                throwError(201, "copy gif failed");
            }
            ColorfulResultListener resultListener = CwpManager.getInstance().getResultListener(wallpaperKey);
            if (resultListener != null) {
                resultListener.onResultCallback(0, GifWallpaperService.class.getCanonicalName());
            }
            CwpManager.getInstance().notifyContentChanged();
            // On failure ChangeWallpaperException answers and removes the listener itself. When a
            // ColorfulException is caught, it stays registered and is never called.
            CwpManager.getInstance().removeResultListener(wallpaperKey);
        } catch (ChangeWallpaperException | ColorfulException e) {
            LogUtils.error(TAG, "run failed: " + e);
            // ChangeWallpaperException carries an error code (102 for a null uri, 201 for a failed
            // copy) and goes to handleUnzipError. ColorfulException goes to reportJavaException.
            if (e instanceof ChangeWallpaperException) {
                ChangeWallpaperException exp = (ChangeWallpaperException) e;
                StatisticsUtils.handleUnzipError(exp.getErrorCode(), exp.getMessage(), wallpaperKey, uri);
            } else {
                StatisticsUtils.reportJavaException(e);
            }
        } finally {
            CwpManager.getInstance().setEnabled(true);
        }
    }

    /**
     * Resolves the canonical form of the files directory, which removes symbolic links and
     * relative parts, then appends the gif folder name with the platform separator. For example, a
     * files directory of /d/files gives /d/files/gif. The folder is not created here; copyFile
     * creates it. A null context and an IOException both become ColorfulException, which needs no
     * throws clause and is therefore unchecked.
     */
    public static String getWallpaperCachePath(Context context) {
        if (context == null) {
            throw new ColorfulException("getWpCachePath. context is null");
        }

        String cachePath;

        try {
            cachePath = context.getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            throw new ColorfulException("Resolve canonical path failed! path: " + context.getCacheDir());
        }

        return cachePath + File.separator + "gif";
    }

    private void checkUri(Uri uri) {
        if (uri == null) {
            throwError(102, "zipFileUri is null");
        }
    }

    /**
     * Always throws, so nothing after a throwError call on the same path runs.
     * ChangeWallpaperException is thrown without a throws clause, which makes it unchecked.
     */
    private void throwError(int errorCode, String message) {
        throw new ChangeWallpaperException(wallpaperKey, errorCode, message);
    }

    /**
     * Returns true only when every step succeeds: the folder is present or created, any old file
     * is deleted, a new empty file is created, and the source is opened and read to its end. Each
     * failure, including any exception, is logged and gives false instead of throwing.
     */
    private boolean copyFile(String sourceFile, String desDir, String desName, Context context) {
        if (sourceFile == null || desDir == null || desName == null) {
            LogUtils.error(TAG, "copy file not exit");
            return false;
        }

        Uri uri = Uri.parse(sourceFile);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File destFolder = new File(desDir);
            if (!destFolder.exists() && !destFolder.mkdirs()) {
                LogUtils.error(TAG, "make directory file failed");
                return false;
            }

            File destFile = new File(desDir + File.separator + desName);
            // The old latest.gif is removed before the new copy is read. After a failure further
            // on, no earlier GIF remains at that path.
            if (destFile.exists() && !destFile.delete()) {
                LogUtils.error(TAG, "delete destination file failed");
                return false;
            }
            if (!destFile.createNewFile()) {
                LogUtils.error(TAG, "make destination file failed");
                return false;
            }

            // The destination is opened before the source. When the source stream is null or a
            // read fails, the newly created file stays behind, empty or partly written.
            outputStream = new FileOutputStream(destFile);
            inputStream = context.getContentResolver().openInputStream(uri);
            // Each read returns at most 1024 bytes, and only count bytes are written, so a
            // 2500-byte file is copied as 1024 + 1024 + 452.
            byte[] bytes = new byte[1024];
            int count;
            if (inputStream != null) {
                while ((count = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, count);
                }
            } else {
                LogUtils.error(TAG, "open uri inputStream is null");
                return false;
            }

            return true;
        } catch (Exception e) {
            LogUtils.error(TAG, "copy file failed ex: " + e);
            return false;
        } finally {
            // Errors while closing are only logged. The value already chosen by the try or catch
            // block is still returned.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception ex) {
                LogUtils.error(TAG, "copy file close stream failed ex: " + ex);
            }
        }
    }
}
