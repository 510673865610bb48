/*
 * Small file helpers that log failures instead of throwing: copying, recursive deletion, opening a
 * stream and checking existence.
 */
package app.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static boolean copyFile(File src, File dest) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            // Any IOException, including a missing source, makes the copy return false; both
            // streams are handed to closeQuietly in the finally block either way.
            StreamUtils.copyStream(fis, fos);
            return true;
        } catch (IOException e) {
            LogUtils.errorWithCause("FileUtils", "copyFile. failed!", e);
            return false;
        } finally {
            StreamUtils.closeQuietly(fis, fos);
        }
    }

    public static boolean deleteRecursively(File f) {
        LogUtils.verbose("FileUtils", "deleteDirectory. name: " + f.getName());
        if (!f.exists()) {
            return true;
        }

        if (f.isDirectory()) {
            String[] children = f.list();
            // list() returns null on an I/O error or when access is denied, and that is reported
            // as failure.
            if (children == null) {
                return false;
            }

            for (String child : children) {
                // Deletion stops at the first child that fails; children already removed stay
                // deleted and the directory itself is kept.
                if (!deleteRecursively(new File(f, child))) {
                    return false;
                }
            }
        }

        return f.delete();
    }

    /**
     * Returns null when the file can't be opened; on success the caller owns the stream and must
     * close it.
     */
    public static InputStream openInputStream(String path) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            LogUtils.errorWithCause("FileUtils", "getInputStreamFromPath.", e);
        }

        return fis;
    }

    public static boolean fileExists(String filePath) {
        if (filePath == null) {
            return false;
        } else {
            File f = new File(filePath);
            return f.exists();
        }
    }
}
