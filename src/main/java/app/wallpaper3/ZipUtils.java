/*
 * Static helpers that delete a directory tree and extract a zip archive into a folder. unzip
 * checks each entry's canonical destination against the target folder before extracting it, and
 * returns false at the first entry outside that folder. extractEntry re-decodes the entry path,
 * checks containment again, creates directories or files, and then writeStream copies the bytes.
 * Extraction errors are raised as RuntimeException, which unzip catches and reports as false.
 * Entries already extracted stay on disk.
 */
package app.wallpaper3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.util2.LogUtils;

public class ZipUtils {

    /**
     * 删除目录，递归删除
     *
     * @param fileOrDirectory 删除的目录或文件
     * @return 是否删除成功
     */
    public static boolean deleteDirectory(File fileOrDirectory) {
        LogUtils.logInfoTagged("ZipUtils", "deleteDirectory. name: " + fileOrDirectory.getName());
        // A path that does not exist counts as deleted, so the call can be repeated.
        if (!fileOrDirectory.exists()) return true;
        if (fileOrDirectory.isDirectory()) {
            String[] list = fileOrDirectory.list();
            // A null listing means the directory could not be read. Deletion is depth-first and
            // stops at the first failure, which can leave a partly deleted tree.
            if (list == null) {
                return false;
            }
            for (String s : list) {
                if (!deleteDirectory(new File(fileOrDirectory, s))) return false;
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * 解压到指定目录
     *
     * @param file       被解压的文件
     * @param folderPath 目标文件夹
     */
    public static boolean unzip(File file, String folderPath) {
        try (ZipFile zipFile = new ZipFile(file)) {

            File desDir = new File(folderPath);

            if (!desDir.exists()) {
                // The result of mkdirs is ignored; a failure shows up later as an extraction
                // error.
                desDir.mkdirs();
            }

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String canonicalPath = new File(folderPath, entry.getName()).getCanonicalPath();
                // Canonical resolution follows "..", so with folder /data/out an entry "../x"
                // becomes /data/x and aborts the whole extraction.
                if (!isInside(desDir, new File(folderPath, entry.getName()))) {
                    LogUtils.logWarnTagged("ZipUtils", "canonicalPath is " + canonicalPath + "folderPath is " + folderPath);
                    return false;
                }
                extractEntry(folderPath, zipFile, entry);
            }
            return true;
        } catch (Exception e) {
            LogUtils.logWarnTagged("ZipUtils", "upZipFile is " + e.getMessage());
            return false;
        }
    }

    private static boolean isInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is appended so that /data/out2 is not taken as being inside /data/out.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // The base folder itself counts as inside, for example an entry named ".".
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    private static void extractEntry(String folderPath, ZipFile zipFile, ZipEntry entry) {
        try (InputStream inputStream = zipFile.getInputStream(entry)) {
            // Backslash separators in entry names are changed to forward slashes before the path
            // is built.
            String name = folderPath + File.separator + entry.getName().replace("\\", "/");
            // 以GB2312重新解码路径
            name = new String(name.getBytes(StandardCharsets.ISO_8859_1), "GB2312");
            File targetFile;
            if (entry.isDirectory()) {
                targetFile = new File(name);
                if (!isInside(new File(folderPath), targetFile)) {
                    // Entries that resolve outside the folder after decoding are skipped without
                    // an error.
                    return;
                }
                if (!targetFile.exists()) {
                    targetFile.mkdirs();
                }
            } else {
                targetFile = new File(name);
                File parentFile = targetFile.getParentFile();
                if (!isInside(new File(folderPath), targetFile)) {
                    return;
                }
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                if (!targetFile.exists()) {
                    // The file is created empty first and then filled by writeStream.
                    targetFile.createNewFile();
                }
                writeStream(inputStream, targetFile);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeStream(InputStream inputStream, File file) {
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // 1 MiB copy buffer, allocated once per extracted file.
            byte[] bs = new byte[1048576]; // 1M
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = inputStream.read(bs)) > 0) {
                outputStream.write(bs, 0, len);
            }
        } catch (Exception e) {
            // A partly written file is deleted before the error is raised again.
            file.delete();
            throw new RuntimeException(e);
        }
    }
}
