/*
 * Reads a JSON file through FileUtils.readText and caches each of its top-level sections as a map
 * from string key to a typed object. For each section name, the class packagePrefix+name is loaded
 * by reflection, and the section's parallel "data" and "key" arrays become map entries. Each map
 * is stored in dataMap under that full class name. Lookups then take the caller's Class.getName()
 * to find the section and a string key to find the entry, so a section is reachable only through
 * the class whose name equals the prefix plus the JSON key. The constructor loads at once, and
 * load can be called again to reload.
 */
package app.condition;

import android.content.Context;

import json.JsonException;
import json.JsonObject;
import json.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util2.FileUtils;
import app.util2.LogUtils;
import app.util2.TextUtils2;
import app.util2.TrackConfigHelper;

import report.ReportMapBuilder;

public class IniData {
    /**
     * Keys are full class names; values are the HashMap<String, T> built by parseSection.
     */
    @SuppressWarnings("rawtypes")
    ConcurrentHashMap<String, Object> dataMap = new ConcurrentHashMap<String, Object>();
    String fileName;
    /**
     * Prepended to each JSON section name, both for Class.forName and for the dataMap key.
     */
    String packagePrefix = "com.wx.desktop.renderdesignconfig.ini.bean.";
    public boolean loadFailed = false;

    public IniData(String fileName, Context context) {
        load(fileName, context);
    }

    /**
     * The "data" and "key" arrays are paired by index. When their sizes differ, this is logged and
     * entries past the shorter one are dropped, so 3 data items with 2 keys give 2 entries. An
     * unknown class is logged and yields an empty map.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> HashMap<String, T> parseSection(JsonObject json, String name) {

        HashMap<String, T> temp = new HashMap<>();
        try {
            if (json == null) {
                LogUtils.logTagged("IniUtil", "addData  IniDialogue ---------- mJson == null addData : " + name);
                return temp;
            }
            long start = System.currentTimeMillis();
            Class cls = Class.forName(packagePrefix + name);
            JsonObject sectionData = json.getJsonObject(name);
            List datas = JsonUtils.parseList(sectionData.getString("data"), cls);

            List keys = JsonUtils.parseList(sectionData.getString("key"), String.class);
            if (datas.size() != keys.size()) {
                LogUtils.logTagged("IniUtil", name + "  parse ini size not equal");
            }
            for (int i = 0; i < Math.min(datas.size(), keys.size()); i++) {
                temp.put((String) keys.get(i), (T) datas.get(i));
            }

        } catch (ClassNotFoundException e) {
            LogUtils.logError("IniUtil", "addData", e);
        }
        return temp;
    }

    /**
     * The key is the id in decimal, e.g. 42 becomes "42".
     */
    public <T> T getById(int id, Class<T> item) {
        return getValue(id + "", item);
    }

    /**
     * The key joins the parts with '&', e.g. (1, 2, 3, "a") becomes "1&2&3&a".
     */
    public <T> T getByTimeKey(int time1, int time2, int time3, String key, Class<T> item) {
        return getValue(time1 + "&" + time2 + "&" + time3 + "&" + key, item);
    }

    public <T> T getByLongKey(long time1, long time2, Class<T> item) {
        return getValue(time1 + "&" + time2, item);
    }

    /**
     * Returns null when the section for the class was not loaded or when it has no entry for the
     * key.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, Class<T> item) {
        if (dataMap == null) {
            LogUtils.logDebugTagged("IniUtil", "get ini data fail mData == null : " + item.getName());
            return null;
        }
        HashMap<String, T> map = (HashMap<String, T>) dataMap.get(item.getName());
        if (map != null) {
            return map.get(key);
        } else {
            LogUtils.logTagged("IniUtil", "get ini data fail=" + key + "==" + item.getName());
            return null;
        }
    }

    /**
     * Returns the cached map itself, not a copy, or null when the section is absent.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> HashMap<String, T> getSection(Class<T> item) {
        return (HashMap<String, T>) dataMap.get(item.getName());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void load(String fileName, Context context) {
        this.fileName = fileName;
        long start = System.currentTimeMillis();
        loadFailed = false;
        // The map is cleared before reading, so a failed load leaves it empty. loadFailed is set
        // for empty content and for a JSON parse error, which is also reported.
        dataMap.clear();
        String content = FileUtils.readText(context, this.fileName);
        LogUtils.logTagged("IniUtil", "parse ini read file = " + (System.currentTimeMillis() - start));
        if (TextUtils2.isEmpty(content)) {
            String error = "load ini fail=" + this.fileName;
            TrackConfigHelper.reportCommonTech(ReportMapBuilder.build(String.valueOf(-2), error), error);
            loadFailed = true;
            return;
        }
        try {
            JsonObject json = JsonUtils.parseJson(content);

            Iterator<Map.Entry<String, Object>> data = json.entrySet().iterator();
            while (data.hasNext()) {
                Map.Entry<String, Object> entry = data.next();
                String key = entry.getKey();
                LogUtils.logTagged("IniUtil", "reload ------------------ = : " + key);
                // parseSection reads the section again from the whole JSON object by its key.
                HashMap temp = parseSection(json, key);
                // Stored under the full class name so that getValue(..., item) finds it through
                // item.getName().
                dataMap.put(packagePrefix + key, temp);
            }
        } catch (JsonException e) {
            String error = "reload=" + e.getMessage();
            TrackConfigHelper.reportCommonTech(ReportMapBuilder.build(String.valueOf(-2), error), error);
            loadFailed = true;
        }
        LogUtils.logTagged("IniUtil", "parse ini finish  = " + (System.currentTimeMillis() - start));
    }
}
