/*
 * Checks whether a path exists and reads its text, treating the path either as an app asset or as
 * a filesystem file. isFileOrAssetExist and readText choose the source: a path containing the
 * package name goes to the filesystem helpers, and any other path goes to the asset helpers.
 * Failures are logged through LogUtils and turned into false, null or partial results rather than
 * thrown.
 */
package app.util2;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    /**
     * Existence is tested by opening the asset: a successful open returns true, and an IOException
     * returns false. The finally block closes the stream on both paths and only logs any close
     * failure.
     */
    public static boolean isAssetFileExist(Context context, String filePath) {
        LogUtils.logInfo("asset file path:" + filePath);
        AssetManager am = context.getAssets();
        InputStream is = null;

        try {
            is = am.open(filePath);
            return true;
        } catch (IOException e) {
            LogUtils.logError("FileUtils", "isAssetsFileExist IOException", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LogUtils.logError("FileUtils", "isAssetsFileExist close", e);
            }
        }

        return false;
    }

    /**
     * A null or empty path returns false without touching the filesystem. Any exception from
     * building the File or calling exists also yields false.
     */
    public static boolean isFileExist(String filePath) {
        LogUtils.logInfoTagged("FileUtils", "file path:" + filePath);

        try {
            if (TextUtils.isEmpty(filePath)) {
                LogUtils.logDebugTagged("FileUtils", "TextUtils.isEmpty(filePath) return false:" + filePath);
                return false;
            } else {
                boolean exists = (new File(filePath)).exists();
                LogUtils.logDebugTagged("FileUtils", "isFileExist exists:" + exists);
                return exists;
            }
        } catch (Exception e) {
            LogUtils.logError("FileUtils", "TextUtils.isEmpty(filePath) Exception :", e);
            return false;
        }
    }

    /**
     * filePath must not be null, since contains is called on it. With package name x.y, the path
     * "/data/x.y/a.txt" is checked with isFileExist, while "cfg/a.txt" is checked with
     * isAssetFileExist.
     */
    public static boolean isFileOrAssetExist(Context context, String filePath) {
        return !filePath.contains(context.getPackageName()) ? isAssetFileExist(context, filePath) : isFileExist(filePath);
    }

    /**
     * Sizes the buffer from available() and fills it with one read call. The bytes are decoded
     * with the platform default charset.
     */
    public static String readAssetText(Context context, String fileName) {
        String readString = null;
        InputStream in = null;

        String result;
        try {
            in = context.getResources().getAssets().open(fileName);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            readString = new String(buffer);
            return readString;
        } catch (IOException e) {
            LogUtils.logDebugTagged("FileUtils", "readAssets: fileName" + fileName + ",error=" + e.getMessage());
            result = readString;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.logError("FileUtils", "readAssets IOException", e);
                }
            }

        }
        return result;
    }

    /**
     * Returns null when the file is missing. Otherwise lines are concatenated with no separators,
     * so a file holding "a\nb" yields "ab".
     */
    public static String readFileText(String fileName) {
        if (!(new File(fileName)).exists()) {
            LogUtils.logDebugTagged("FileUtils", "readText: fileName=" + fileName + " not found!");
            return null;
        } else {
            StringBuilder builder = new StringBuilder();

            try {
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName))) {
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                }
            } catch (IOException e) {
                LogUtils.logDebugTagged("FileUtils", "readText: fileName=" + fileName + ",err=" + e.getMessage());
            }

            return builder.toString();
        }
    }

    /**
     * Uses the same package-name routing as isFileOrAssetExist, so a path containing the package
     * name is read with readFileText.
     */
    public static String readText(Context context, String filePath) {
        if (!filePath.contains(context.getPackageName())) {
            return readAssetText(context, filePath);
        } else {
            return readFileText(filePath);
        }
    }
}
