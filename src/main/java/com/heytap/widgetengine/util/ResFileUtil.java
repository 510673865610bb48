/*
 * Builds widget resource folders on disk and repackages widget zip archives. The folder getters
 * resolve fixed paths under the app's external files dir or its cache dir. Depending on the
 * getter, they either create the folder or clear a plain file sitting at that path. The archive
 * builders copy selected entries from a source zip into a new zip at a target file and rename the
 * entries' root folder. copyAdvanceAndInput and copyToMutableCards then add an input_data folder,
 * which writeInputData and its three type-specific helpers build from a BaseInput list as image
 * entries plus one config.json. relocateInputData and deleteStaleEditPics manage the image files
 * those inputs point at, and all methods are static with no shared state.
 */
package com.heytap.widgetengine.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import app.datastore.BaseInput;
import app.datastore.GoodsImageInput;
import app.datastore.ImageInput;
import app.datastore.MultiImageInput;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only: every method works from its arguments and the Context file roots, so calls
 * can be made in any order.
 */
public class ResFileUtil {
    /**
     * Log tag passed to every WeLog call in this class.
     */
    private static final String TAG = "ResFileUtil";

    /**
     * Resolves <external files>/.advance/<id> and creates it with any missing parents. The mkdirs
     * result is ignored, so the File comes back even if creation failed. For example, id 7 gives
     * ".advance/7".
     */
    public static File getAdvanceDir(Context context, int id) {
        File file = new File(new File(context.getExternalFilesDir(null), ".advance"), "" + id);
        file.mkdirs();
        return file;
    }

    /**
     * Same pattern as getAdvanceDir, under ".widget/request". This keeps request folders one level
     * below the per-widget folders that clearWidgetCaches removes.
     */
    public static File getRequestDir(Context context, int widgetId) {
        File file = new File(new File(context.getExternalFilesDir(null), ".widget/request"), "" + widgetId);
        file.mkdirs();
        return file;
    }

    /**
     * Resolves and creates <external files>/.widget/<widgetId>. clearWidgetCaches deletes this
     * same folder.
     */
    public static File getWidgetDir(Context context, int widgetId) {
        File file = new File(new File(context.getExternalFilesDir(null), ".widget"), "" + widgetId);
        file.mkdirs();
        return file;
    }

    /**
     * Masks each byte with 255 so negative bytes become 0..255, then left-pads to two lowercase
     * hex digits. For example, byte -16 becomes 240 and then "f0", and byte 5 becomes "5" and then
     * "05". A 16-byte MD5 digest therefore yields 32 characters. A null or empty array returns
     * null, not an empty string.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            String hexString = Integer.toHexString(bytes[i] & 255);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Maps a zip entry name to one of four root folders: "2x2/", "4x2/", "4x4/" or "advance/". A
     * plain name is matched on its leading folder, so "4x2/img/a.png" gives "4x2/". Any other
     * plain name, and null, falls back to "advance/". Only literals are ever returned.
     */
    public static String resolveRootDir(String entryName) {
        if (entryName == null) {
            return "advance/";
        }
        // This default is only reached on the theme-widget branch, where it stands for the w4_h4
        // size folder.
        String rootDir = "4x4/";
        // The prefix test needs no slash, so names such as "theme-widget2/w2_h2/..." also take the
        // theme branch.
        if (!entryName.startsWith("theme-widget")) {
            if (entryName.startsWith("2x2/")) {
                return "2x2/";
            }
            if (entryName.startsWith("4x2/")) {
                return "4x2/";
            }
            if (entryName.startsWith("4x4/")) {
                return "4x4/";
            }
            return "advance/";
        }
        // theme-widget/<size>/... : map the size folder to its root dir
        String sizeFolder = entryName.split("/")[1];
        // The second path segment picks the root. "theme-widget/w2_h2/widget1/x" gives "2x2/",
        // w4_h2 gives "4x2/" and w4_h4 keeps "4x4/". Any other folder, including w4_h1, gives
        // "advance/". The name must have a segment after the first "/", because split drops
        // trailing empties and indexing [1] on a one-element array throws.
        if ("w2_h2".equals(sizeFolder)) {
            rootDir = "2x2/";
        } else if ("w4_h2".equals(sizeFolder)) {
            rootDir = "4x2/";
        } else if (!"w4_h4".equals(sizeFolder)) {
            return "advance/";
        }
        return rootDir;
    }

    /**
     * Returns <external files>/.widget/temp_img without creating it. A regular file at that path
     * is deleted so the path can serve as a folder, while an existing folder is left intact with
     * its contents. relocateInputData uses this absolute path as the prefix that marks temporary
     * images.
     */
    public static File getTempImageFile(Context context) {
        File file = new File(new File(context.getExternalFilesDir(null), ".widget"), "temp_img");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        return file;
    }

    /**
     * Same path as getWidgetDir(context, 0), but this getter does not create the folder. It only
     * removes a regular file found there.
     */
    public static File getDefaultWidgetDir(Context context) {
        File file = new File(new File(context.getExternalFilesDir(null), ".widget"), "0");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        return file;
    }

    /**
     * Resolves <external files>/.advance/temp, deleting a plain file at that path but creating
     * nothing.
     */
    public static File getAdvanceTempFile(Context context) {
        File file = new File(new File(context.getExternalFilesDir(null), ".advance"), "temp");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        return file;
    }

    /**
     * Prefers the internal cache dir and falls back to the internal files dir when getCacheDir
     * returns null. For example, id 3 gives <cache>/widget/3. The folder is created before
     * returning.
     */
    public static File getWidgetCacheDir(Context context, int widgetId) {
        File file;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            file = new File(new File(cacheDir, "widget"), "" + widgetId);
        } else {
            file = new File(new File(context.getFilesDir(), "widget"), "" + widgetId);
        }
        file.mkdirs();
        return file;
    }

    /**
     * Shares the "widget" parent with getWidgetCacheDir. The child is the literal "tmp", which
     * cannot equal the decimal name of a widget id.
     */
    public static File getWidgetCacheTmpDir(Context context) {
        File file;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            file = new File(new File(cacheDir, "widget"), "tmp");
        } else {
            file = new File(new File(context.getFilesDir(), "widget"), "tmp");
        }
        file.mkdirs();
        return file;
    }

    /**
     * Removes each id's folder from two places: the internal widget cache root, chosen the same
     * way as in getWidgetCacheDir, and the external ".widget" folder. The ".advance" tree and
     * ".widget/request" are not touched. An empty id array deletes nothing.
     */
    public static void clearWidgetCaches(Context context, int[] widgetIds) {
        File widgetCacheDir;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            widgetCacheDir = new File(cacheDir, "widget");
        } else {
            widgetCacheDir = new File(context.getFilesDir(), "widget");
        }
        // The existence checks skip a loop entirely when its root folder is absent.
        if (widgetCacheDir.exists()) {
            for (int widgetId : widgetIds) {
                AppUtils.deleteRecursively(new File(widgetCacheDir, "" + widgetId));
            }
        }
        File externalWidgetDir = new File(context.getExternalFilesDir(null), ".widget");
        if (externalWidgetDir.exists()) {
            for (int widgetId : widgetIds) {
                AppUtils.deleteRecursively(new File(externalWidgetDir, "" + widgetId));
            }
        }
    }

    /**
     * Deletes files under dir that the old inputs reference but the new inputs do not. A failed
     * delete is only logged.
     */
    public static void deleteStaleEditPics(List<BaseInput> oldInputs, List<BaseInput> newInputs, File dir) {
        // Both sets are filtered by this absolute-path prefix, so only files under dir are
        // candidates for deletion.
        String absolutePath = dir.getAbsolutePath();
        Set<String> oldPaths = collectPaths(oldInputs, absolutePath);
        Set<String> newPaths = collectPaths(newInputs, absolutePath);
        // Paths are compared as plain strings. For example, old {a, b} and new {b, c} delete only
        // a. The same file referenced through two different path spellings counts as two entries.
        for (String path : oldPaths) {
            if (!newPaths.contains(path)) {
                File staleFile = new File(path);
                if (!staleFile.delete()) {
                    WeLog.warn(TAG, "deleteOldEditInstallPic failed:" + staleFile.getName());
                }
            }
        }
    }

    /**
     * Copies the stream in 4 KB chunks into a new entry and closes the entry at end of stream. The
     * input stream is not closed here, because the callers own it through try-with-resources. If
     * read throws, the exception propagates and the entry is left open.
     */
    private static void writeEntry(ZipOutputStream zipOutputStream, String entryName, InputStream inputStream) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(entryName));
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer);
            if (read != -1) {
                zipOutputStream.write(buffer, 0, read);
            } else {
                zipOutputStream.closeEntry();
                return;
            }
        }
    }

    /**
     * entryName is the directory prefix inside the zip, e.g. "advance/" looks up
     * "advance/manifest.xml". Every failure, including an unopenable zip, yields "" rather than an
     * exception.
     */
    public static String getManifestMd5(String zipPath, String entryName) {
        // Empty or null arguments short-circuit before any file is opened.
        if (TextUtils.isEmpty(zipPath) || TextUtils.isEmpty(entryName)) {
            return "";
        }
        // The prefix is concatenated as-is, so it must end with "/". For example, "advance/" gives
        // "advance/manifest.xml".
        String manifestEntryName = entryName + "manifest.xml";
        ZipFile zipFile;
        try {
            zipFile = openZip(zipPath);
            // openZip returns null only for a null path, which the isEmpty check above already
            // excludes. Missing or corrupt archives arrive through the catch instead.
            if (zipFile == null) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        // computeEntryMd5 reports failure as "" rather than throwing, so the zip is always closed
        // here. A close error is only printed.
        String md5 = computeEntryMd5(zipFile, manifestEntryName);
        try {
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Streams one entry through MD5 in 1 KB chunks and returns 32 lowercase hex characters. It
     * returns "" for a null zip, an empty name, a missing entry, a getEntry failure (for example
     * on a closed ZipFile) or any read or digest error.
     */
    public static String computeEntryMd5(ZipFile zipFile, String entryName) {
        if (zipFile == null || TextUtils.isEmpty(entryName)) {
            return "";
        }
        ZipEntry entry;
        try {
            entry = zipFile.getEntry(entryName);
        } catch (Exception e) {
            return "";
        }
        if (entry == null) {
            return "";
        }
        // Try-with-resources closes the entry stream even when the result is returned from inside
        // the loop.
        try (InputStream inputStream = zipFile.getInputStream(entry)) {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            while (true) {
                int read = inputStream.read(buffer, 0, buffer.length);
                if (read != -1) {
                    digest.update(buffer, 0, read);
                } else {
                    // The MD5 digest is 16 bytes, never empty, so toHex does not return null on
                    // this path.
                    return toHex(digest.digest());
                }
            }
        } catch (Exception e) {
            WeLog.error(TAG, "getManifestMd5 e=" + e.getMessage());
            return "";
        }
    }

    /**
     * Only paths starting with dirPath are collected, so files outside the directory are never
     * deleted. For goods inputs only the second element of each pair, the path, is considered.
     */
    private static Set<String> collectPaths(List<BaseInput> inputs, String dirPath) {
        // Returns an empty set when the input list is null. Duplicates across inputs collapse into
        // a single path.
        HashSet paths = new HashSet();
        if (inputs != null) {
            for (BaseInput baseInput : inputs) {
                if (baseInput instanceof ImageInput) {
                    ImageInput imageInput = (ImageInput) baseInput;
                    String value = imageInput.getValue();
                    // The image value and its two lists are dereferenced without null checks, so
                    // ImageInput must supply non-null value, values and origin. Collecting all
                    // three keeps both edited and original images referenced.
                    if (!value.isEmpty() && value.startsWith(dirPath)) {
                        paths.add(value);
                    }
                    List<String> values = imageInput.getValues();
                    if (!values.isEmpty()) {
                        for (String path : values) {
                            if (path != null && path.startsWith(dirPath)) {
                                paths.add(path);
                            }
                        }
                    }
                    List<String> origin = imageInput.getOrigin();
                    if (!origin.isEmpty()) {
                        for (String path : origin) {
                            if (path != null && path.startsWith(dirPath)) {
                                paths.add(path);
                            }
                        }
                    }
                } else if (baseInput instanceof MultiImageInput) {
                    // A multi-image input contributes both its current list and its origin list.
                    // Null elements are skipped.
                    MultiImageInput multiImageInput = (MultiImageInput) baseInput;
                    List<String> values = multiImageInput.getValue();
                    if (!values.isEmpty()) {
                        for (String path : values) {
                            if (path != null && path.startsWith(dirPath)) {
                                paths.add(path);
                            }
                        }
                    }
                    List<String> origin = multiImageInput.getOrigin();
                    if (!origin.isEmpty()) {
                        for (String path : origin) {
                            if (path != null && path.startsWith(dirPath)) {
                                paths.add(path);
                            }
                        }
                    }
                } else if (baseInput instanceof GoodsImageInput) {
                    // The first element of each pair is ignored here.
                    List<kotlin.Pair<String, String>> pairs = ((GoodsImageInput) baseInput).getValue();
                    if (!pairs.isEmpty()) {
                        for (kotlin.Pair<String, String> pair : pairs) {
                            // The negated OR adds a path only when the pair is non-null, its
                            // second element is non-empty and that element starts with dirPath.
                            if (!(pair == null || TextUtils.isEmpty(pair.getSecond()) || !pair.getSecond().startsWith(dirPath))) {
                                paths.add(pair.getSecond());
                            }
                        }
                    }
                }
            }
        }
        return paths;
    }

    /**
     * Thin wrapper: a null path gives null, and a missing or unreadable file throws IOException to
     * the caller.
     */
    public static ZipFile openZip(String path) throws IOException {
        if (path != null) {
            return new ZipFile(path);
        }
        return null;
    }

    /**
     * Writes the entries of the zip at {@code basePath} and then those of the zip at {@code extraPath}
     * (prefixed with {@code namePrefix}) into {@code target}, skipping names already written.
     */
    public static boolean mergeZipFiles(File target, String basePath, String extraPath, String namePrefix) {
        // The target is created or truncated before either source is checked, so earlier content
        // of target is lost even when the merge fails.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(target))) {
            Set<String> writtenNames = new HashSet<>();
            // Result rules as coded: if the extra zip exists, the result is true only when its
            // copy completes, whatever happened with the base. If the extra zip is absent, the
            // result is whether the base copy completed. For example, base missing and extra
            // missing gives false, and base failed with extra ok gives true.
            boolean merged = true;
            boolean baseCopied = false;
            File baseFile = new File(basePath);
            if (baseFile.exists()) {
                try {
                    try (ZipFile zipFile = new ZipFile(baseFile)) {
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry zipEntry = entries.nextElement();
                            // Directory entries are dropped, since folders are implied by file
                            // names. writtenNames also skips a name that repeats within the base
                            // zip.
                            if (zipEntry.isDirectory() || writtenNames.contains(zipEntry.getName())) {
                                continue;
                            }
                            ZipEntry newEntry = new ZipEntry(zipEntry.getName());
                            zipOutputStream.putNextEntry(newEntry);
                            // Entries whose size is 0, or unknown (-1), get an entry opened but no
                            // data. The next putNextEntry, or closing the stream, closes that
                            // entry, so it ends up empty in the target.
                            if (zipEntry.getSize() > 0L) {
                                // The wrapper is not closed itself. Closing the ZipFile at the end
                                // of its try block closes the streams it handed out.
                                DataInputStream dataInputStream = new DataInputStream(zipFile.getInputStream(zipEntry));
                                byte[] buffer = new byte[1024];
                                while (true) {
                                    int read = dataInputStream.read(buffer);
                                    if (read <= 0) {
                                        break;
                                    }
                                    zipOutputStream.write(buffer, 0, read);
                                }
                                zipOutputStream.closeEntry();
                                zipOutputStream.flush();
                            }
                            // Base names are recorded first, so on a name clash the base zip's
                            // copy wins over the extra zip's.
                            writtenNames.add(newEntry.getName());
                        }
                    }
                    // Any exception midway leaves the entries already written in target and marks
                    // the base copy as failed.
                    baseCopied = true;
                } catch (Exception e) {
                    baseCopied = false;
                }
            }
            File extraFile = new File(extraPath);
            // Without an extra zip, the outcome rests on the base copy alone.
            if (!extraFile.exists()) {
                merged = baseCopied;
            } else {
                try (ZipFile zipFile = new ZipFile(extraFile)) {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        if (zipEntry.isDirectory()) {
                            continue;
                        }
                        // Only entries from the second zip get namePrefix, e.g. "a.png" with
                        // "advance/" becomes "advance/a.png".
                        String name = namePrefix + zipEntry.getName();
                        // The clash test uses the prefixed name. For example, base "advance/a.png"
                        // blocks extra "a.png" when namePrefix is "advance/".
                        if (writtenNames.contains(name)) {
                            continue;
                        }
                        ZipEntry newEntry = new ZipEntry(name);
                        zipOutputStream.putNextEntry(newEntry);
                        if (zipEntry.getSize() > 0L) {
                            DataInputStream dataInputStream = new DataInputStream(zipFile.getInputStream(zipEntry));
                            byte[] buffer = new byte[1024];
                            while (true) {
                                int read = dataInputStream.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                zipOutputStream.write(buffer, 0, read);
                            }
                            zipOutputStream.closeEntry();
                            zipOutputStream.flush();
                        }
                        writtenNames.add(newEntry.getName());
                    }
                } catch (Exception e) {
                    // Entries written before the failure stay in target, but the method reports
                    // false.
                    merged = false;
                }
            }
            return merged;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles only String values; other value types add nothing to config. A value naming an entry
     * in the source zip is copied with sourceRoot renamed to targetRoot. A value naming a file on
     * disk is copied as inputDataDir + file name, and the bare file name is recorded. A value that
     * is neither is recorded as the raw path. For example, "/ext/.widget/temp_img/p.jpg" becomes
     * entry "advance/input_data/p.jpg" with value "p.jpg".
     */
    private static void writeImageInputData(String sourceRoot, String targetRoot, String inputDataDir, ZipFile zipFile, ZipOutputStream zipOutputStream, BaseInput baseInput, JSONObject config) throws JSONException {
        Object value = baseInput.getValue();
        if (value instanceof String) {
            String path = (String) value;
            if (zipFile.getEntry(path) == null) {
                File file = new File(path);
                if (file.exists()) {
                    try (InputStream fileInputStream = new FileInputStream(file)) {
                        String entryName = inputDataDir + file.getName();
                        WeLog.debug(TAG, "putImageInputData: in storageFile, name = " + path + " ,advanceName = " + entryName);
                        writeEntry(zipOutputStream, entryName, fileInputStream);
                    } catch (Exception e) {
                        WeLog.error(TAG, "putImageInputData: " + e.getMessage());
                    }
                    // The bare name is recorded even if the copy above failed, because this
                    // assignment sits outside the try.
                    path = file.getName();
                }
            } else {
                try (InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(path))) {
                    String entryName = path.replace(sourceRoot, targetRoot);
                    WeLog.debug(TAG, "putImageInputData: in resPackage, entryName = " + sourceRoot + ", name = " + path + ", advanceName = " + entryName);
                    writeEntry(zipOutputStream, entryName, inputStream);
                } catch (Exception e) {
                    WeLog.error(TAG, "putImageInputData: " + e.getMessage());
                }
                // The substring requires the renamed path to begin with inputDataDir. For example,
                // "4x4/input_data/bg.png" with roots "4x4/" to "advance/" becomes
                // "advance/input_data/bg.png" and then "bg.png".
                path = path.replace(sourceRoot, targetRoot).substring(inputDataDir.length());
            }
            // The config key is the input's name, so a later input with the same name replaces an
            // earlier one.
            config.put(baseInput.getName(), path);
        }
    }

    /**
     * Writes at most max images, and only indexes that exist in the value list. Each image gets
     * the key name + index, for example "photos0" and "photos1". With max 3 and two values there
     * are two keys, and values past max are dropped. The keys sit in a nested object stored under
     * the input's name.
     */
    private static void writeListInputData(String sourceRoot, String targetRoot, String inputDataDir, ZipFile zipFile, ZipOutputStream zipOutputStream, MultiImageInput multiImageInput, JSONObject config) throws JSONException {
        int max = multiImageInput.getMax();
        List<String> value = multiImageInput.getValue();
        JSONObject images = new JSONObject();
        for (int i = 0; i < max; i++) {
            if (i < value.size()) {
                String path = value.get(i);
                // A path found in neither the zip nor on disk keeps its raw value.
                if (zipFile.getEntry(path) == null) {
                    File file = new File(path);
                    if (file.exists()) {
                        String jsonValue = null;
                        try (InputStream fileInputStream = new FileInputStream(file)) {
                            String entryName = inputDataDir + file.getName();
                            // jsonValue is set before writeEntry runs, so a failure inside
                            // writeEntry still records the file name. Only a failure to open the
                            // file leaves it null.
                            jsonValue = file.getName();
                            WeLog.debug(TAG, "putMultiImageInputData: in resPackage, entryName = " + path + " ,name = " + path + " ,advanceName = " + entryName);
                            writeEntry(zipOutputStream, entryName, fileInputStream);
                        } catch (IOException e) {
                            WeLog.errorWithThrowable(TAG, "putMultiImageInputData: Error processing file: " + path, e);
                        }
                        // If the file cannot be read, jsonValue is still null. With the org.json put on
                        // Android, a null value leaves no key for this index.
                        path = jsonValue;
                    }
                } else {
                    String jsonValue = null;
                    // Only IOException is caught here, and jsonValue is set before the copy. For
                    // example, "4x4/input_data/a.png" records "a.png" when the roots are "4x4/"
                    // and "advance/".
                    try (InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(path))) {
                        String entryName = path.replace(sourceRoot, targetRoot);
                        jsonValue = entryName.substring(inputDataDir.length());
                        WeLog.debug(TAG, "putMultiImageInputData: in resPackage, entryName = " + sourceRoot + ", name = " + path + ", advanceName = " + entryName);
                        writeEntry(zipOutputStream, entryName, inputStream);
                    } catch (IOException e) {
                        WeLog.errorWithThrowable(TAG, "putMultiImageInputData: Error processing file: " + path, e);
                    }
                    path = jsonValue;
                }
                images.put(multiImageInput.getName() + i, path);
            }
        }
        config.put(multiImageInput.getName(), images);
    }

    /**
     * For each index below both max and the list size, writes name + i + ".path" and name + i +
     * ".id", for example "goods0.path" and "goods0.id". A null pair or a null second element
     * writes only ".path" with "" and no id.
     */
    private static void writePairInputData(String sourceRoot, String targetRoot, String inputDataDir, ZipFile zipFile, ZipOutputStream zipOutputStream, GoodsImageInput goodsImageInput, JSONObject config) throws JSONException {
        int max = goodsImageInput.getMax();
        List<kotlin.Pair<String, String>> value = goodsImageInput.getValue();
        JSONObject images = new JSONObject();
        for (int i = 0; i < max; i++) {
            if (i < value.size()) {
                kotlin.Pair<String, String> pair = value.get(i);
                if (pair == null) {
                    images.put(goodsImageInput.getName() + i + ".path", "");
                    continue;
                }
                String path = pair.getSecond();
                if (path == null) {
                    images.put(goodsImageInput.getName() + i + ".path", "");
                    continue;
                }
                // Same zip-first, disk-second lookup as for multi-image inputs, but any Exception
                // is caught and only printed.
                if (zipFile.getEntry(path) == null) {
                    File file = new File(path);
                    if (file.exists()) {
                        String jsonValue = null;
                        try (InputStream fileInputStream = new FileInputStream(file)) {
                            String entryName = inputDataDir + file.getName();
                            jsonValue = file.getName();
                            WeLog.debug(TAG, "name = " + path + " ,advanceName = " + entryName);
                            writeEntry(zipOutputStream, entryName, fileInputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        path = jsonValue;
                    }
                } else {
                    String jsonValue = null;
                    try (InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(path))) {
                        String entryName = path.replace(sourceRoot, targetRoot);
                        jsonValue = entryName.substring(inputDataDir.length());
                        WeLog.debug(TAG, "entryName = " + path + " ,name = " + path + " ,advanceName = " + entryName);
                        writeEntry(zipOutputStream, entryName, inputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    path = jsonValue;
                }
                images.put(goodsImageInput.getName() + i + ".path", path);
                // The id is the pair's first element, stored unchanged.
                images.put(goodsImageInput.getName() + i + ".id", pair.getFirst());
            }
        }
        config.put(goodsImageInput.getName(), images);
    }

    /**
     * sourceRoot is the source root to replace and targetRoot the target root. Everything lands under targetRoot +
     * "input_data/", with config.json holding one key per input. Inputs that are not images are
     * stored with their raw value.
     */
    private static void writeInputData(String sourceRoot, String targetRoot, List<BaseInput> inputs, ZipFile zipFile, ZipOutputStream zipOutputStream) throws JSONException {
        // With no inputs, neither the input_data folder nor config.json is written.
        if (inputs == null || inputs.isEmpty()) {
            return;
        }
        String inputDataDir = targetRoot + "input_data/";
        String configEntryName = inputDataDir + "config.json";
        JSONObject config = new JSONObject();
        // Image types write their files into the zip while filling config. Any other input stores
        // its value directly under its name.
        for (BaseInput baseInput : inputs) {
            if (baseInput instanceof ImageInput) {
                writeImageInputData(sourceRoot, targetRoot, inputDataDir, zipFile, zipOutputStream, baseInput, config);
            } else if (baseInput instanceof MultiImageInput) {
                writeListInputData(sourceRoot, targetRoot, inputDataDir, zipFile, zipOutputStream, (MultiImageInput) baseInput, config);
            } else if (baseInput instanceof GoodsImageInput) {
                writePairInputData(sourceRoot, targetRoot, inputDataDir, zipFile, zipOutputStream, (GoodsImageInput) baseInput, config);
            } else {
                config.put(baseInput.getName(), baseInput.getValue());
            }
        }
        // config.json is written last, after all image entries. A failure is only logged, so the
        // archive can then lack config.json while still holding the images.
        try {
            WeLog.debug(TAG, "putInputData: write advanceName = " + configEntryName);
            zipOutputStream.putNextEntry(new ZipEntry(configEntryName));
            zipOutputStream.write(config.toString().getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();
        } catch (Exception e) {
            WeLog.error(TAG, "putInputData: write " + configEntryName + " error, " + e.getMessage());
        }
    }

    /**
     * Copies each entry of the zip at path whose name contains entryName, renamed under "advance/"
     * and without its old input_data. It then writes fresh input_data from inputData, with
     * entryName as the source root, so images referenced inside the zip are renamed the same way.
     * The target's absolute path is returned both on success and after a logged failure.
     */
    public static String copyAdvanceAndInput(String path, String entryName, File target, List<BaseInput> inputData) {
        WeLog.debug(TAG, "copyAdvanceAndInput() called with: path = [" + path + "], entryName = [" + entryName + "], target = [" + target + "], inputData = [" + inputData + "]");
        try (ZipFile zipFile = new ZipFile(path);
             FileOutputStream fileOutputStream = new FileOutputStream(target);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                // Names containing "../" are skipped so an entry cannot be written outside the
                // target layout. The filter uses contains, so entryName may appear anywhere in the
                // name. The replace then swaps every occurrence, not only the leading one.
                if (TextUtils.isEmpty(name) || name.contains("../") || !name.contains(entryName)) {
                    continue;
                }
                try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                    // For example, "4x4/layout.xml" with entryName "4x4/" becomes
                    // "advance/layout.xml".
                    String advanceName = name.replace(entryName, "advance/");
                    WeLog.debug(TAG, "entryName = " + name + " ,name = " + name + " ,advanceName = " + advanceName);
                    // input_data is written afresh by writeInputData
                    if (!advanceName.contains("advance/input_data/")) {
                        zipOutputStream.putNextEntry(new ZipEntry(advanceName));
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            zipOutputStream.write(buffer, 0, read);
                        }
                        zipOutputStream.closeEntry();
                    }
                }
            }
            // The source zip must still be open here, because writeInputData reads image entries
            // from it.
            writeInputData(entryName, "advance/", inputData, zipFile, zipOutputStream);
            zipOutputStream.flush();
            zipOutputStream.finish();
            // finish has already written the zip directory to the file stream, so force(true)
            // syncs the complete archive, data and metadata, to storage before the streams close.
            fileOutputStream.getChannel().force(true);
        } catch (IOException | JSONException e) {
            WeLog.warnWithThrowable(TAG, "copyAdvanceAndInput() called with: path = [" + path + "], entryName = [" + entryName + "], target = [" + target + "], inputData = [" + inputData + "]", e);
        }
        return target.getAbsolutePath();
    }

    /**
     * Returns null on API levels below 26 without touching target. Otherwise it copies entries
     * under entryName or under any mutable card root, mapping theme-widget paths onto size roots.
     * It then writes input_data for each map key whose root did not already bring its own
     * input_data from the theme zip.
     */
    public static String copyToMutableCards(String themePath, String entryName, File target, List<String> mutableCardsRootDirs, Map<String, List<BaseInput>> mutableCardsInputData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        // With no mutable roots, everything goes under "advance/". Otherwise the edited card's
        // root comes from entryName, for example "theme-widget/w4_h2/widget1/" gives "4x2/".
        String rootPath = mutableCardsRootDirs.isEmpty() ? "advance/" : resolveRootDir(entryName);
        WeLog.debug(TAG, "copyToMutable() called with: themePath = [" + themePath + "], entryName = [" + entryName + "], target = [" + target + "], mutableCardsRootDirs = [" + mutableCardsRootDirs + "], mutableCardsInputData = [" + mutableCardsInputData + "], rootPath = [" + rootPath + "]");
        // Records roots whose input_data came from the zip, so the final loop does not write a
        // second config.json for them.
        Set<String> rootsWithInputData = new HashSet<>();
        try (ZipFile zipFile = new ZipFile(themePath);
             FileOutputStream fileOutputStream = new FileOutputStream(target);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                if (TextUtils.isEmpty(name) || name.contains("../")) {
                    continue;
                }
                boolean matched = false;
                // An entry is kept when its name starts with any mutable root or with entryName.
                // All others are skipped.
                Iterator<String> it = mutableCardsRootDirs.iterator();
                while (it.hasNext()) {
                    if (name.startsWith(it.next())) {
                        matched = true;
                        break;
                    }
                }
                if (!matched && !name.startsWith(entryName)) {
                    continue;
                }
                try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                    // With mutable roots, each entry takes the root derived from its own name.
                    // Otherwise every entry uses the fixed rootPath.
                    String rootDir = mutableCardsRootDirs.isEmpty() ? rootPath : resolveRootDir(name);
                    // The regex below strips everything up to the widget folder. For example,
                    // "theme-widget2/w4_h2/widget5/bg.png" with rootDir "4x2/" becomes
                    // "4x2/bg.png". A name that does not match the pattern, such as "4x2/bg.png",
                    // is written unchanged.
                    if (rootDir != null && !rootDir.isEmpty()) {
                        WeLog.debug(TAG, "copyToMutable: entryName = " + entryName + ", name = " + name + ", advanceName = " + rootDir + ", newInput=" + rootDir + "input_data/");
                        // The test uses the original name. The edited card's own input_data, under
                        // rootPath, is dropped because it is rewritten from the map. The
                        // input_data of any other root is copied and recorded.
                        if (name.startsWith(rootDir + "input_data/")) {
                            if (name.startsWith(rootPath)) {
                                WeLog.debug(TAG, "copyToMutable: skip input_data, name = " + name);
                                continue;
                            }
                            rootsWithInputData.add(rootDir);
                        }
                        // strip the theme widget folder so the entry lands under its root dir
                        zipOutputStream.putNextEntry(new ZipEntry(name.replaceAll("^.*theme-widget([0-9]+)?/(w2_h2|w4_h1|w4_h2|w4_h4)/widget[0-9]+/", rootDir)));
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            zipOutputStream.write(buffer, 0, read);
                        }
                        zipOutputStream.closeEntry();
                    }
                }
            }
            // Each key serves as the source root, and resolveRootDir(key) as the target root. For
            // example, key "4x2/" maps to itself, and "theme-widget/w2_h2/widget1/" maps to
            // "2x2/".
            Iterator<String> it = mutableCardsInputData.keySet().iterator();
            while (it.hasNext()) {
                String rootDir = it.next();
                if (!rootsWithInputData.contains(rootDir)) {
                    writeInputData(rootDir, resolveRootDir(rootDir), mutableCardsInputData.get(rootDir), zipFile, zipOutputStream);
                }
            }
            // Unlike copyAdvanceAndInput, the file is not forced to storage before closing.
            zipOutputStream.finish();
        } catch (IOException | JSONException e) {
            WeLog.warnWithThrowable(TAG, "copyAdvanceAndInput() called with: path = [" + themePath + "], entryName = [" + entryName + "], target = [" + target + "]", e);
        }
        // The target path is returned even after a logged failure.
        return target.getAbsolutePath();
    }

    /**
     * Image paths in the temp image area are copied into dir, and the returned set lists the new
     * copies. The list of pairs is always the inputs; a null or empty list is returned as the same
     * instance with an empty set.
     */
    public static Pair<List<BaseInput>, Set<String>> relocateInputData(Context context, List<BaseInput> inputs, File dir) {
        Set<String> copiedPaths = new HashSet<>();
        if (inputs == null || inputs.size() <= 0) {
            return new Pair<>(inputs, copiedPaths);
        }
        // Resolving the temp path also deletes a plain file named temp_img, as a side effect of
        // getTempImageFile.
        File tempImageFile = getTempImageFile(context);
        List<BaseInput> relocated = new ArrayList<>();
        for (BaseInput input : inputs) {
            BaseInput relocatedInput = input;
            if (input instanceof ImageInput) {
                ImageInput imageInput = (ImageInput) input;
                Object value = input.getValue();
                if (value instanceof String) {
                    String path = (String) value;
                    // If the single value points into the temp area, it is copied into dir and
                    // replaced. If the copy fails, the original value is kept.
                    if (path.startsWith(tempImageFile.getAbsolutePath())) {
                        String copiedPath = copyFileToDir(new File(path), dir);
                        if (!TextUtils.isEmpty(copiedPath)) {
                            copiedPaths.add(copiedPath);
                            imageInput = imageInput.withValue(copiedPath);
                        }
                    }
                }
                // List filter: temp paths are copied into dir, and paths already under dir are
                // kept. Every other path, including null, is dropped, and so is a temp path whose
                // copy fails. For example, [temp/a.jpg, dir/b.jpg, /other/c.jpg] becomes
                // [dir/a.jpg, dir/b.jpg].
                List<String> values = imageInput.getValues();
                if (!values.isEmpty()) {
                    List<String> keptValues = new ArrayList<>();
                    for (String path : values) {
                        if (path != null && path.startsWith(tempImageFile.getAbsolutePath())) {
                            path = copyFileToDir(new File(path), dir);
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            copiedPaths.add(path);
                        } else if (path == null || !path.startsWith(dir.getAbsolutePath())) {
                            continue;
                        }
                        keptValues.add(path);
                    }
                    imageInput = imageInput.withValues(keptValues);
                }
                List<String> origin = imageInput.getOrigin();
                if (!origin.isEmpty()) {
                    List<String> keptOrigin = new ArrayList<>();
                    for (String path : origin) {
                        if (path != null && path.startsWith(tempImageFile.getAbsolutePath())) {
                            path = copyFileToDir(new File(path), dir);
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            copiedPaths.add(path);
                        } else if (path == null || !path.startsWith(dir.getAbsolutePath())) {
                            continue;
                        }
                        keptOrigin.add(path);
                    }
                    // The origin list goes through the same filter. When it is empty, the input
                    // carries only the value and list changes made above.
                    relocatedInput = imageInput.withOrigin(keptOrigin);
                } else {
                    relocatedInput = imageInput;
                }
            } else if (input instanceof MultiImageInput) {
                MultiImageInput multiImageInput = (MultiImageInput) input;
                // Starts from the unchanged input, so an input with two empty lists passes through
                // as-is.
                relocatedInput = multiImageInput;
                List<String> values = multiImageInput.getValue();
                if (!values.isEmpty()) {
                    List<String> keptValues = new ArrayList<>();
                    for (String path : values) {
                        if (path != null && path.startsWith(tempImageFile.getAbsolutePath())) {
                            path = copyFileToDir(new File(path), dir);
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            copiedPaths.add(path);
                        } else if (path == null || !path.startsWith(dir.getAbsolutePath())) {
                            continue;
                        }
                        keptValues.add(path);
                    }
                    multiImageInput = multiImageInput.withValue(keptValues);
                    relocatedInput = multiImageInput;
                }
                List<String> origin = multiImageInput.getOrigin();
                if (!origin.isEmpty()) {
                    List<String> keptOrigin = new ArrayList<>();
                    for (String path : origin) {
                        if (path != null && path.startsWith(tempImageFile.getAbsolutePath())) {
                            path = copyFileToDir(new File(path), dir);
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            copiedPaths.add(path);
                        } else if (path == null || !path.startsWith(dir.getAbsolutePath())) {
                            continue;
                        }
                        keptOrigin.add(path);
                    }
                    relocatedInput = multiImageInput.withOrigin(keptOrigin);
                }
            } else if (input instanceof GoodsImageInput) {
                GoodsImageInput goodsImageInput = (GoodsImageInput) input;
                relocatedInput = goodsImageInput;
                List<kotlin.Pair<String, String>> pairs = goodsImageInput.getValue();
                if (!pairs.isEmpty()) {
                    List<kotlin.Pair<String, String>> keptPairs = new ArrayList<>();
                    // Goods pairs are copied as new Pair objects with the same contents. Their
                    // paths are neither relocated nor added to the copied set, and null pairs keep
                    // their positions.
                    for (kotlin.Pair<String, String> pair : pairs) {
                        if (pair == null) {
                            keptPairs.add(null);
                            continue;
                        }
                        keptPairs.add(new kotlin.Pair<>(pair.getFirst(), pair.getSecond()));
                    }
                    relocatedInput = goodsImageInput.withValue(keptPairs);
                }
            }
            relocated.add(relocatedInput);
        }
        // The list keeps the input order and length. Only image inputs may differ from the
        // originals.
        return new Pair<>(relocated, copiedPaths);
    }

    /**
     * Copies source into dir under the same file name and returns the copy's absolute path. It
     * returns null if source is missing or not a regular file. A plain file at dir's path is
     * replaced by a folder, and an existing copy is deleted first, so the same name from two
     * sources overwrites.
     */
    public static String copyFileToDir(File source, File dir) {
        if (!source.exists() || !source.isFile()) {
            return null;
        }
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
                dir.mkdirs();
            }
        } else {
            dir.mkdirs();
        }
        File target = new File(dir, source.getName());
        if (target.exists()) {
            target.delete();
        }
        try (FileInputStream fileInputStream = new FileInputStream(source);
             FileOutputStream fileOutputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                // The path is returned whenever the target exists afterwards, including after a
                // copy that threw partway and was only printed.
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (target.exists()) {
            return target.getAbsolutePath();
        }
        return null;
    }

    /**
     * Entry names are kept unchanged. The filter matches entryName anywhere in the name and skips names
     * containing "../".
     */
    public static String zipFilteredEntries(String zipPath, String entryName, File target) {
        // Preserves the source entry order. Directory entries whose names match are copied as
        // well. The target's path is returned even when an IOException was only printed.
        try (ZipFile zipFile = new ZipFile(zipPath);
             FileOutputStream fileOutputStream = new FileOutputStream(target);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                if (!TextUtils.isEmpty(name) && !name.contains("../") && name.contains(entryName)) {
                    try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                        zipOutputStream.putNextEntry(new ZipEntry(name));
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            zipOutputStream.write(buffer, 0, read);
                        }
                        zipOutputStream.closeEntry();
                    }
                }
            }
            // finish writes the zip directory before try-with-resources closes the streams.
            zipOutputStream.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return target.getAbsolutePath();
    }
}
