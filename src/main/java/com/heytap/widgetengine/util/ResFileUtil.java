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

public class ResFileUtil {
    private static final String TAG = "ResFileUtil";

    public static File getAdvanceDir(Context context, int i) {
        File file = new File(new File(context.getExternalFilesDir(null), ".advance"), "" + i);
        file.mkdirs();
        return file;
    }

    public static File getRequestDir(Context context, int i) {
        File file = new File(new File(context.getExternalFilesDir(null), ".widget/request"), "" + i);
        file.mkdirs();
        return file;
    }

    public static File getWidgetDir(Context context, int i) {
        File file = new File(new File(context.getExternalFilesDir(null), ".widget"), "" + i);
        file.mkdirs();
        return file;
    }

    /**
     * Returns null, not "", for a null or empty array. Each byte becomes exactly two lowercase
     * digits: & 255 turns -1 into 255 ("ff"), and 10 is padded to "0a". An MD5 digest therefore
     * gives 32 characters.
     */
    private static String toHex(byte[] bArr) {
        StringBuilder sb = new StringBuilder("");
        if (bArr == null || bArr.length <= 0) {
            return null;
        }
        for (int i = 0; i < bArr.length; i++) {
            String hexString = Integer.toHexString(bArr[i] & 255);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Maps an entry name to the root dir of its card size. A null name or an unknown size falls
     * back to "advance/". For theme-widget names the second path segment decides, e.g.
     * "theme-widget/w4_h2/..." gives "4x2/". Note that "w4_h1" maps to "advance/".
     */
    public static String resolveRootDir(String str) {
        if (str == null) {
            return "advance/";
        }
        String str2 = "4x4/";
        if (!str.startsWith("theme-widget")) {
            if (str.startsWith("2x2/")) {
                return "2x2/";
            }
            if (str.startsWith("4x2/")) {
                return "4x2/";
            }
            if (str.startsWith("4x4/")) {
                return "4x4/";
            }
            return "advance/";
        }
        // theme-widget/<size>/... : map the size folder to its root dir
        String str3 = str.split("/")[1];
        if ("w2_h2".equals(str3)) {
            str2 = "2x2/";
        } else if ("w4_h2".equals(str3)) {
            str2 = "4x2/";
        } else if (!"w4_h4".equals(str3)) {
            return "advance/";
        }
        return str2;
    }

    /**
     * Only a leftover plain file is removed. A directory at this path is left alone, and nothing
     * is created.
     */
    public static File getTempImageFile(Context context) {
        File file = new File(new File(context.getExternalFilesDir(null), ".widget"), "temp_img");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        return file;
    }

    /**
     * Returns ".widget/0" without creating it. A plain file with that name is removed first.
     */
    public static File getDefaultWidgetDir(Context context) {
        File file = new File(new File(context.getExternalFilesDir(null), ".widget"), "0");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        return file;
    }

    public static File getAdvanceTempFile(Context context) {
        File file = new File(new File(context.getExternalFilesDir(null), ".advance"), "temp");
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        return file;
    }

    /**
     * Falls back to the internal files dir when no cache dir is available. clearWidgetCaches uses
     * the same fallback so it removes the same folders.
     */
    public static File getWidgetCacheDir(Context context, int i) {
        File file;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            file = new File(new File(cacheDir, "widget"), "" + i);
        } else {
            file = new File(new File(context.getFilesDir(), "widget"), "" + i);
        }
        file.mkdirs();
        return file;
    }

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
     * Removes each id's folder from both the internal widget cache and the external ".widget" dir.
     */
    public static void clearWidgetCaches(Context context, int[] iArr) {
        File widgetCacheDir;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            widgetCacheDir = new File(cacheDir, "widget");
        } else {
            widgetCacheDir = new File(context.getFilesDir(), "widget");
        }
        if (widgetCacheDir.exists()) {
            for (int i : iArr) {
                AppUtils.deleteRecursively(new File(widgetCacheDir, "" + i));
            }
        }
        File file2 = new File(context.getExternalFilesDir(null), ".widget");
        if (file2.exists()) {
            for (int i2 : iArr) {
                AppUtils.deleteRecursively(new File(file2, "" + i2));
            }
        }
    }

    /**
     * Deletes files under file that the old inputs reference but the new inputs do not. A failed
     * delete is only logged.
     */
    public static void deleteStaleEditPics(List<BaseInput> list, List<BaseInput> list2, File file) {
        String absolutePath = file.getAbsolutePath();
        Set<String> collectPaths = collectPaths(list, absolutePath);
        Set<String> collectPaths2 = collectPaths(list2, absolutePath);
        for (String str : collectPaths) {
            if (!collectPaths2.contains(str)) {
                File file2 = new File(str);
                if (!file2.delete()) {
                    WeLog.warn(TAG, "deleteOldEditInstallPic failed:" + file2.getName());
                }
            }
        }
    }

    /**
     * Closes the entry but not inputStream, which stays owned by the caller.
     */
    private static void writeEntry(ZipOutputStream zipOutputStream, String str, InputStream inputStream) throws IOException {
        zipOutputStream.putNextEntry(new ZipEntry(str));
        byte[] bArr = new byte[4096];
        while (true) {
            int read = inputStream.read(bArr);
            if (read != -1) {
                zipOutputStream.write(bArr, 0, read);
            } else {
                zipOutputStream.closeEntry();
                return;
            }
        }
    }

    /**
     * str2 is the directory prefix inside the zip, e.g. "advance/" looks up
     * "advance/manifest.xml". Every failure, including an unopenable zip, yields "" rather than an
     * exception.
     */
    public static String getManifestMd5(String str, String str2) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2)) {
            return "";
        }
        String str3 = str2 + "manifest.xml";
        ZipFile openZip;
        try {
            openZip = openZip(str);
            if (openZip == null) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        String computeEntryMd5 = computeEntryMd5(openZip, str3);
        try {
            openZip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return computeEntryMd5;
    }

    /**
     * Returns "" for a missing entry or any read error, so callers cannot tell those cases from
     * each other.
     */
    public static String computeEntryMd5(ZipFile zipFile, String str) {
        if (zipFile == null || TextUtils.isEmpty(str)) {
            return "";
        }
        ZipEntry entry;
        try {
            entry = zipFile.getEntry(str);
        } catch (Exception e) {
            return "";
        }
        if (entry == null) {
            return "";
        }
        try (InputStream inputStream = zipFile.getInputStream(entry)) {
            byte[] bArr = new byte[1024];
            MessageDigest instance = MessageDigest.getInstance("MD5");
            while (true) {
                int read = inputStream.read(bArr, 0, bArr.length);
                if (read != -1) {
                    instance.update(bArr, 0, read);
                } else {
                    return toHex(instance.digest());
                }
            }
        } catch (Exception e) {
            WeLog.error(TAG, "getManifestMd5 e=" + e.getMessage());
            return "";
        }
    }

    /**
     * Only paths starting with str are collected, so files outside the directory are never
     * deleted. For goods inputs only the second element of each pair, the path, is considered.
     */
    private static Set<String> collectPaths(List<BaseInput> list, String str) {
        HashSet hashSet = new HashSet();
        if (list != null) {
            for (BaseInput baseInput : list) {
                if (baseInput instanceof ImageInput) {
                    ImageInput imageInput = (ImageInput) baseInput;
                    String str2 = imageInput.getValue();
                    if (!str2.isEmpty() && str2.startsWith(str)) {
                        hashSet.add(str2);
                    }
                    List<String> values = imageInput.getValues();
                    if (!values.isEmpty()) {
                        for (String str3 : values) {
                            if (str3 != null && str3.startsWith(str)) {
                                hashSet.add(str3);
                            }
                        }
                    }
                    List<String> origin = imageInput.getOrigin();
                    if (!origin.isEmpty()) {
                        for (String str4 : origin) {
                            if (str4 != null && str4.startsWith(str)) {
                                hashSet.add(str4);
                            }
                        }
                    }
                } else if (baseInput instanceof MultiImageInput) {
                    MultiImageInput multiImageInput = (MultiImageInput) baseInput;
                    List<String> value = multiImageInput.getValue();
                    if (!value.isEmpty()) {
                        for (String str5 : value) {
                            if (str5 != null && str5.startsWith(str)) {
                                hashSet.add(str5);
                            }
                        }
                    }
                    List<String> origin2 = multiImageInput.getOrigin();
                    if (!origin2.isEmpty()) {
                        for (String str6 : origin2) {
                            if (str6 != null && str6.startsWith(str)) {
                                hashSet.add(str6);
                            }
                        }
                    }
                } else if (baseInput instanceof GoodsImageInput) {
                    List<kotlin.Pair<String, String>> value2 = ((GoodsImageInput) baseInput).getValue();
                    if (!value2.isEmpty()) {
                        for (kotlin.Pair<String, String> pair2 : value2) {
                            if (!(pair2 == null || TextUtils.isEmpty(pair2.getSecond()) || !pair2.getSecond().startsWith(str))) {
                                hashSet.add(pair2.getSecond());
                            }
                        }
                    }
                }
            }
        }
        return hashSet;
    }

    /**
     * Returns null for a null path instead of throwing.
     */
    public static ZipFile openZip(String str) throws IOException {
        if (str != null) {
            return new ZipFile(str);
        }
        return null;
    }

    /**
     * Writes the entries of the zip at {@code str} and then those of the zip at {@code str2}
     * (prefixed with {@code str3}) into {@code file}, skipping names already written.
     */
    public static boolean mergeZipFiles(File file, String str, String str2, String str3) {
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(file))) {
            Set<String> hashSet = new HashSet<>();
            boolean merged = true;
            boolean baseCopied = false;
            File baseFile = new File(str);
            if (baseFile.exists()) {
                try {
                    try (ZipFile zipFile = new ZipFile(baseFile)) {
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry zipEntry = entries.nextElement();
                            // Entries are deduplicated by name, and the first one written wins.
                            // Base entries therefore take precedence over same-named entries from
                            // the second zip once it is prefixed.
                            if (zipEntry.isDirectory() || hashSet.contains(zipEntry.getName())) {
                                continue;
                            }
                            ZipEntry newEntry = new ZipEntry(zipEntry.getName());
                            zipOutputStream.putNextEntry(newEntry);
                            // Only entries with a recorded size above zero get their bytes copied.
                            // ZipEntry reports -1 when the size is unknown. The name is still
                            // recorded, and the next putNextEntry closes the open entry.
                            if (zipEntry.getSize() > 0L) {
                                DataInputStream dataInputStream = new DataInputStream(zipFile.getInputStream(zipEntry));
                                byte[] bArr = new byte[1024];
                                while (true) {
                                    int read = dataInputStream.read(bArr);
                                    if (read <= 0) {
                                        break;
                                    }
                                    zipOutputStream.write(bArr, 0, read);
                                }
                                zipOutputStream.closeEntry();
                                zipOutputStream.flush();
                            }
                            hashSet.add(newEntry.getName());
                        }
                    }
                    baseCopied = true;
                } catch (Exception e) {
                    baseCopied = false;
                }
            }
            File extraFile = new File(str2);
            if (!extraFile.exists()) {
                // With no second zip, the result is whether the base was copied, so it is false
                // when neither file exists. A failure partway through the base still leaves the
                // entries already written in the output.
                merged = baseCopied;
            } else {
                try (ZipFile zipFile = new ZipFile(extraFile)) {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        if (zipEntry.isDirectory()) {
                            continue;
                        }
                        // Only entries from the second zip get the str3 prefix, e.g. "a.png" with
                        // "advance/" becomes "advance/a.png".
                        String name = str3 + zipEntry.getName();
                        if (hashSet.contains(name)) {
                            continue;
                        }
                        ZipEntry newEntry = new ZipEntry(name);
                        zipOutputStream.putNextEntry(newEntry);
                        if (zipEntry.getSize() > 0L) {
                            DataInputStream dataInputStream = new DataInputStream(zipFile.getInputStream(zipEntry));
                            byte[] bArr = new byte[1024];
                            while (true) {
                                int read = dataInputStream.read(bArr);
                                if (read <= 0) {
                                    break;
                                }
                                zipOutputStream.write(bArr, 0, read);
                            }
                            zipOutputStream.closeEntry();
                            zipOutputStream.flush();
                        }
                        hashSet.add(newEntry.getName());
                    }
                } catch (Exception e) {
                    merged = false;
                }
            }
            return merged;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A value that names an entry in the package is copied from the zip with the source root
     * swapped for the target root. Any other value is treated as a file path, and the file is
     * stored under input_data by its bare file name.
     */
    private static void writeImageInputData(String str, String str2, String str3, ZipFile zipFile, ZipOutputStream zipOutputStream, BaseInput baseInput, JSONObject jSONObject) throws JSONException {
        Object value = baseInput.getValue();
        if (value instanceof String) {
            String str4 = (String) value;
            if (zipFile.getEntry(str4) == null) {
                File file = new File(str4);
                if (file.exists()) {
                    try (InputStream fileInputStream = new FileInputStream(file)) {
                        String str5 = str3 + file.getName();
                        WeLog.debug(TAG, "putImageInputData: in storageFile, name = " + str4 + " ,advanceName = " + str5);
                        writeEntry(zipOutputStream, str5, fileInputStream);
                    } catch (Exception e) {
                        WeLog.error(TAG, "putImageInputData: " + e.getMessage());
                    }
                    // The JSON keeps only the file name. If the file does not exist, nothing is
                    // written to the zip and the original path stays in the JSON.
                    str4 = file.getName();
                }
            } else {
                try (InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(str4))) {
                    String replace = str4.replace(str, str2);
                    WeLog.debug(TAG, "putImageInputData: in resPackage, entryName = " + str + ", name = " + str4 + ", advanceName = " + replace);
                    writeEntry(zipOutputStream, replace, inputStream);
                } catch (Exception e2) {
                    WeLog.error(TAG, "putImageInputData: " + e2.getMessage());
                }
                // The JSON value is the original entry name with the length of str3 cut off the
                // front. That length comes from the target prefix, not the source prefix.
                str4 = str4.substring(str3.length());
            }
            jSONObject.put(baseInput.getName(), str4);
        }
    }

    private static void writeListInputData(String str, String str2, String str3, ZipFile zipFile, ZipOutputStream zipOutputStream, MultiImageInput multiImageInput, JSONObject jSONObject) throws JSONException {
        int max = multiImageInput.getMax();
        List<String> value = multiImageInput.getValue();
        JSONObject jSONObject2 = new JSONObject();
        // Keys are the input name plus index, e.g. "bg0", "bg1". Indices at or past the list size
        // are skipped, so no more than min(max, size) keys are written.
        for (int i = 0; i < max; i++) {
            if (i < value.size()) {
                String str4 = value.get(i);
                if (zipFile.getEntry(str4) == null) {
                    File file = new File(str4);
                    if (file.exists()) {
                        String str5 = null;
                        try (InputStream fileInputStream = new FileInputStream(file)) {
                            String str6 = str3 + file.getName();
                            str5 = file.getName();
                            WeLog.debug(TAG, "putMultiImageInputData: in resPackage, entryName = " + str4 + " ,name = " + str4 + " ,advanceName = " + str6);
                            writeEntry(zipOutputStream, str6, fileInputStream);
                        } catch (IOException e) {
                            WeLog.errorWithThrowable(TAG, "putMultiImageInputData: Error processing file: " + str4, e);
                        }
                        // If the file cannot be read, str5 is still null. With the org.json put on
                        // Android, a null value leaves no key for this index.
                        str4 = str5;
                    }
                } else {
                    String str5 = null;
                    try (InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(str4))) {
                        String str6 = str4.replace(str, str2);
                        // The JSON value is relative to input_data, e.g.
                        // "advance/input_data/a.png" minus "advance/input_data/" gives "a.png".
                        str5 = str6.substring(str3.length());
                        WeLog.debug(TAG, "putMultiImageInputData: in resPackage, entryName = " + str + ", name = " + str4 + ", advanceName = " + str6);
                        writeEntry(zipOutputStream, str6, inputStream);
                    } catch (IOException e2) {
                        WeLog.errorWithThrowable(TAG, "putMultiImageInputData: Error processing file: " + str4, e2);
                    }
                    str4 = str5;
                }
                jSONObject2.put(multiImageInput.getName() + i, str4);
            }
        }
        jSONObject.put(multiImageInput.getName(), jSONObject2);
    }

    private static void writePairInputData(String str, String str2, String str3, ZipFile zipFile, ZipOutputStream zipOutputStream, GoodsImageInput goodsImageInput, JSONObject jSONObject) throws JSONException {
        int max = goodsImageInput.getMax();
        List<kotlin.Pair<String, String>> value = goodsImageInput.getValue();
        JSONObject jSONObject2 = new JSONObject();
        for (int i = 0; i < max; i++) {
            if (i < value.size()) {
                kotlin.Pair<String, String> pair2 = value.get(i);
                // A null pair or a null path still gets an empty ".path" key, but no ".id" key.
                if (pair2 == null) {
                    jSONObject2.put(goodsImageInput.getName() + i + ".path", "");
                    continue;
                }
                String str4 = pair2.getSecond();
                if (str4 == null) {
                    jSONObject2.put(goodsImageInput.getName() + i + ".path", "");
                    continue;
                }
                if (zipFile.getEntry(str4) == null) {
                    File file = new File(str4);
                    if (file.exists()) {
                        String str5 = null;
                        try (InputStream fileInputStream = new FileInputStream(file)) {
                            String str6 = str3 + file.getName();
                            str5 = file.getName();
                            WeLog.debug(TAG, "name = " + str4 + " ,advanceName = " + str6);
                            writeEntry(zipOutputStream, str6, fileInputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        str4 = str5;
                    }
                } else {
                    String str5 = null;
                    try (InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(str4))) {
                        String str6 = str4.replace(str, str2);
                        str5 = str6.substring(str3.length());
                        WeLog.debug(TAG, "entryName = " + str4 + " ,name = " + str4 + " ,advanceName = " + str6);
                        writeEntry(zipOutputStream, str6, inputStream);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    str4 = str5;
                }
                jSONObject2.put(goodsImageInput.getName() + i + ".path", str4);
                jSONObject2.put(goodsImageInput.getName() + i + ".id", pair2.getFirst());
            }
        }
        jSONObject.put(goodsImageInput.getName(), jSONObject2);
    }

    /**
     * str is the source root to replace and str2 the target root. Everything lands under str2 +
     * "input_data/", with config.json holding one key per input. Inputs that are not images are
     * stored with their raw value.
     */
    private static void writeInputData(String str, String str2, List<BaseInput> list, ZipFile zipFile, ZipOutputStream zipOutputStream) throws JSONException {
        if (list == null || list.isEmpty()) {
            return;
        }
        String str3 = str2 + "input_data/";
        String str4 = str3 + "config.json";
        JSONObject jSONObject = new JSONObject();
        for (BaseInput baseInput : list) {
            if (baseInput instanceof ImageInput) {
                writeImageInputData(str, str2, str3, zipFile, zipOutputStream, baseInput, jSONObject);
            } else if (baseInput instanceof MultiImageInput) {
                writeListInputData(str, str2, str3, zipFile, zipOutputStream, (MultiImageInput) baseInput, jSONObject);
            } else if (baseInput instanceof GoodsImageInput) {
                writePairInputData(str, str2, str3, zipFile, zipOutputStream, (GoodsImageInput) baseInput, jSONObject);
            } else {
                jSONObject.put(baseInput.getName(), baseInput.getValue());
            }
        }
        try {
            WeLog.debug(TAG, "putInputData: write advanceName = " + str4);
            zipOutputStream.putNextEntry(new ZipEntry(str4));
            zipOutputStream.write(jSONObject.toString().getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();
        } catch (Exception e) {
            WeLog.error(TAG, "putInputData: write " + str4 + " error, " + e.getMessage());
        }
    }

    public static String copyAdvanceAndInput(String str, String str2, File file, List<BaseInput> list) {
        WeLog.debug(TAG, "copyAdvanceAndInput() called with: path = [" + str + "], entryName = [" + str2 + "], target = [" + file + "], inputData = [" + list + "]");
        try (ZipFile zipFile = new ZipFile(str);
             FileOutputStream fileOutputStream = new FileOutputStream(file);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                // Names containing "../" are skipped so an entry cannot be written outside the
                // target layout. The filter uses contains, so str2 may appear anywhere in the
                // name. The replace then swaps every occurrence, not only the leading one.
                if (TextUtils.isEmpty(name) || name.contains("../") || !name.contains(str2)) {
                    continue;
                }
                try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                    String replace = name.replace(str2, "advance/");
                    WeLog.debug(TAG, "entryName = " + name + " ,name = " + name + " ,advanceName = " + replace);
                    // input_data is written afresh by writeInputData
                    if (!replace.contains("advance/input_data/")) {
                        zipOutputStream.putNextEntry(new ZipEntry(replace));
                        byte[] bArr = new byte[4096];
                        while (true) {
                            int read = inputStream.read(bArr);
                            if (read == -1) {
                                break;
                            }
                            zipOutputStream.write(bArr, 0, read);
                        }
                        zipOutputStream.closeEntry();
                    }
                }
            }
            writeInputData(str2, "advance/", list, zipFile, zipOutputStream);
            zipOutputStream.flush();
            zipOutputStream.finish();
            // The file descriptor is synced to disk before the streams close. The target path is
            // returned even when copying failed and the zip is incomplete.
            fileOutputStream.getChannel().force(true);
        } catch (IOException | JSONException e) {
            WeLog.warnWithThrowable(TAG, "copyAdvanceAndInput() called with: path = [" + str + "], entryName = [" + str2 + "], target = [" + file + "], inputData = [" + list + "]", e);
        }
        return file.getAbsolutePath();
    }

    public static String copyToMutableCards(String str, String str2, File file, List<String> list, Map<String, List<BaseInput>> map) {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        // With no mutable card roots, every matching entry goes under "advance/". Otherwise each
        // entry's root is resolved from its own name.
        String str3 = list.isEmpty() ? "advance/" : resolveRootDir(str2);
        WeLog.debug(TAG, "copyToMutable() called with: themePath = [" + str + "], entryName = [" + str2 + "], target = [" + file + "], mutableCardsRootDirs = [" + list + "], mutableCardsInputData = [" + map + "], rootPath = [" + str3 + "]");
        Set<String> hashSet = new HashSet<>();
        try (ZipFile zipFile = new ZipFile(str);
             FileOutputStream fileOutputStream = new FileOutputStream(file);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                if (TextUtils.isEmpty(name) || name.contains("../")) {
                    continue;
                }
                boolean matched = false;
                Iterator<String> it = list.iterator();
                while (it.hasNext()) {
                    if (name.startsWith(it.next())) {
                        matched = true;
                        break;
                    }
                }
                // An entry is copied if it starts with one of the mutable card roots or with the
                // entry name itself.
                if (!matched && !name.startsWith(str2)) {
                    continue;
                }
                try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                    String resolveRootDir = list.isEmpty() ? str3 : resolveRootDir(name);
                    if (resolveRootDir != null && !resolveRootDir.isEmpty()) {
                        WeLog.debug(TAG, "copyToMutable: entryName = " + str2 + ", name = " + name + ", advanceName = " + resolveRootDir + ", newInput=" + resolveRootDir + "input_data/");
                        // Packaged input_data under the entry's own root is skipped here because
                        // writeInputData regenerates it. Packaged input_data under any other root
                        // is copied, and that root is recorded so its config is not regenerated
                        // below.
                        if (name.startsWith(resolveRootDir + "input_data/")) {
                            if (name.startsWith(str3)) {
                                WeLog.debug(TAG, "copyToMutable: skip input_data, name = " + name);
                                continue;
                            }
                            hashSet.add(resolveRootDir);
                        }
                        // strip the theme widget folder so the entry lands under its root dir
                        zipOutputStream.putNextEntry(new ZipEntry(name.replaceAll("^.*theme-widget([0-9]+)?/(w2_h2|w4_h1|w4_h2|w4_h4)/widget[0-9]+/", resolveRootDir)));
                        byte[] bArr = new byte[4096];
                        while (true) {
                            int read = inputStream.read(bArr);
                            if (read == -1) {
                                break;
                            }
                            zipOutputStream.write(bArr, 0, read);
                        }
                        zipOutputStream.closeEntry();
                    }
                }
            }
            // Map keys are compared against root dirs recorded above, so a key is expected to look
            // like "2x2/". Each key is used both as the prefix to replace and, through
            // resolveRootDir, as the target root.
            Iterator<String> it2 = map.keySet().iterator();
            while (it2.hasNext()) {
                String next = it2.next();
                if (!hashSet.contains(next)) {
                    writeInputData(next, resolveRootDir(next), map.get(next), zipFile, zipOutputStream);
                }
            }
            zipOutputStream.finish();
        } catch (IOException | JSONException e) {
            WeLog.warnWithThrowable(TAG, "copyAdvanceAndInput() called with: path = [" + str + "], entryName = [" + str2 + "], target = [" + file + "]", e);
        }
        return file.getAbsolutePath();
    }

    /**
     * Image paths in the temp image area are copied into file, and the returned set lists the new
     * copies. The list of pairs is always the inputs; a null or empty list is returned as the same
     * instance with an empty set.
     */
    public static Pair<List<BaseInput>, Set<String>> relocateInputData(Context context, List<BaseInput> list, File file) {
        Set<String> hashSet = new HashSet<>();
        if (list == null || list.size() <= 0) {
            return new Pair<>(list, hashSet);
        }
        File tempImageFile = getTempImageFile(context);
        List<BaseInput> arrayList = new ArrayList<>();
        for (BaseInput baseInput2 : list) {
            BaseInput baseInput = baseInput2;
            if (baseInput2 instanceof ImageInput) {
                ImageInput imageInput = (ImageInput) baseInput2;
                Object value = baseInput2.getValue();
                if (value instanceof String) {
                    String str = (String) value;
                    // If copying the single value fails, the old temp path is kept as it is,
                    // unlike the list values below.
                    if (str.startsWith(tempImageFile.getAbsolutePath())) {
                        String copyFileToDir = copyFileToDir(new File(str), file);
                        if (!TextUtils.isEmpty(copyFileToDir)) {
                            hashSet.add(copyFileToDir);
                            imageInput = imageInput.withValue(copyFileToDir);
                        }
                    }
                }
                List<String> values = imageInput.getValues();
                if (!values.isEmpty()) {
                    List<String> arrayList2 = new ArrayList<>();
                    for (String next : values) {
                        if (next != null && next.startsWith(tempImageFile.getAbsolutePath())) {
                            next = copyFileToDir(new File(next), file);
                            if (TextUtils.isEmpty(next)) {
                                continue;
                            }
                            hashSet.add(next);
                        } else if (next == null || !next.startsWith(file.getAbsolutePath())) {
                            continue;
                        }
                        arrayList2.add(next);
                    }
                    imageInput = imageInput.withValues(arrayList2);
                }
                List<String> origin = imageInput.getOrigin();
                if (!origin.isEmpty()) {
                    List<String> arrayList3 = new ArrayList<>();
                    for (String next2 : origin) {
                        if (next2 != null && next2.startsWith(tempImageFile.getAbsolutePath())) {
                            next2 = copyFileToDir(new File(next2), file);
                            if (TextUtils.isEmpty(next2)) {
                                continue;
                            }
                            hashSet.add(next2);
                        } else if (next2 == null || !next2.startsWith(file.getAbsolutePath())) {
                            continue;
                        }
                        arrayList3.add(next2);
                    }
                    baseInput = imageInput.withOrigin(arrayList3);
                } else {
                    baseInput = imageInput;
                }
            } else if (baseInput2 instanceof MultiImageInput) {
                MultiImageInput multiImageInput = (MultiImageInput) baseInput2;
                baseInput = multiImageInput;
                List<String> value2 = multiImageInput.getValue();
                if (!value2.isEmpty()) {
                    List<String> arrayList4 = new ArrayList<>();
                    for (String next3 : value2) {
                        if (next3 != null && next3.startsWith(tempImageFile.getAbsolutePath())) {
                            next3 = copyFileToDir(new File(next3), file);
                            if (TextUtils.isEmpty(next3)) {
                                continue;
                            }
                            hashSet.add(next3);
                        } else if (next3 == null || !next3.startsWith(file.getAbsolutePath())) {
                            continue;
                        }
                        arrayList4.add(next3);
                    }
                    multiImageInput = multiImageInput.withValue(arrayList4);
                    baseInput = multiImageInput;
                }
                List<String> origin2 = multiImageInput.getOrigin();
                if (!origin2.isEmpty()) {
                    List<String> arrayList5 = new ArrayList<>();
                    for (String next4 : origin2) {
                        if (next4 != null && next4.startsWith(tempImageFile.getAbsolutePath())) {
                            next4 = copyFileToDir(new File(next4), file);
                            if (TextUtils.isEmpty(next4)) {
                                continue;
                            }
                            hashSet.add(next4);
                        } else if (next4 == null || !next4.startsWith(file.getAbsolutePath())) {
                            continue;
                        }
                        arrayList5.add(next4);
                    }
                    baseInput = multiImageInput.withOrigin(arrayList5);
                }
            } else if (baseInput2 instanceof GoodsImageInput) {
                GoodsImageInput goodsImageInput = (GoodsImageInput) baseInput2;
                baseInput = goodsImageInput;
                List<kotlin.Pair<String, String>> value3 = goodsImageInput.getValue();
                if (!value3.isEmpty()) {
                    List<kotlin.Pair<String, String>> arrayList6 = new ArrayList<>();
                    // Goods pairs are copied one by one with no file relocation. Null pairs are
                    // kept so indices still line up with "<name><i>.path" keys.
                    for (kotlin.Pair<String, String> next5 : value3) {
                        if (next5 == null) {
                            arrayList6.add(null);
                            continue;
                        }
                        arrayList6.add(new kotlin.Pair<>(next5.getFirst(), next5.getSecond()));
                    }
                    baseInput = goodsImageInput.withValue(arrayList6);
                }
            }
            arrayList.add(baseInput);
        }
        return new Pair<>(arrayList, hashSet);
    }

    /**
     * If the target dir path is a plain file, it is replaced by a directory. An existing file with
     * the same name is deleted first, so the copy overwrites it. Returns null when the source is
     * not a regular file.
     */
    public static String copyFileToDir(File file, File file2) {
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        if (file2.exists()) {
            if (file2.isFile()) {
                file2.delete();
                file2.mkdirs();
            }
        } else {
            file2.mkdirs();
        }
        File file4 = new File(file2, file.getName());
        if (file4.exists()) {
            file4.delete();
        }
        try (FileInputStream fileInputStream = new FileInputStream(file);
             FileOutputStream fileOutputStream = new FileOutputStream(file4)) {
            byte[] bArr = new byte[1024];
            while (true) {
                int read = fileInputStream.read(bArr);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(bArr, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copy errors are only printed. The result depends on whether the target file exists
        // afterwards.
        if (file4.exists()) {
            return file4.getAbsolutePath();
        }
        return null;
    }

    /**
     * Entry names are kept unchanged. The filter matches str2 anywhere in the name and skips names
     * containing "../".
     */
    public static String zipFilteredEntries(String str, String str2, File file) {
        try (ZipFile zipFile = new ZipFile(str);
             FileOutputStream fileOutputStream = new FileOutputStream(file);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                if (!TextUtils.isEmpty(name) && !name.contains("../") && name.contains(str2)) {
                    try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                        zipOutputStream.putNextEntry(new ZipEntry(name));
                        byte[] bArr = new byte[4096];
                        while (true) {
                            int read = inputStream.read(bArr);
                            if (read == -1) {
                                break;
                            }
                            zipOutputStream.write(bArr, 0, read);
                        }
                        zipOutputStream.closeEntry();
                    }
                }
            }
            zipOutputStream.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
