/*
 * Reads a wallpaper package's properties text into an object of string fields, and rejects the
 * package when required keys are missing. parse loads a java.util.Properties from the Reader.
 * parseFromProperties then copies nine keys through getPropertyValue, which retries each key with
 * a leading U+FEFF byte-order mark. The retry matters because Properties.load keeps a BOM at the
 * start of the file as part of the first key. getResId and getResVersion prefer the theme-store
 * fields over the package's own id and version whenever themeStoreMasterId is non-empty. The
 * theme-store fields are never read from the properties, so they stay "" unless other code assigns
 * them.
 */
package com.heytap.colorfulengine.wallpaper;

import android.text.TextUtils;

import com.heytap.colorfulengine.ColorfulException;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import app.common.LogUtils;

public class CwpConfigs {
    /**
     * parseFromProperties assigns all nine fields from the properties, so these initial values
     * never survive parse; only the two theme-store fields keep their "" here.
     */
    public String configId = "companyA_nameA_time_0001";
    public String curVersion = "1";
    public String englishName = "Demo1";
    public String chineseName = "Demo1";
    public String renderType = "NormalVideo";
    public String subType = "wallpaper";
    public String engineVersion = "10000100";
    public String scriptFile = "livewallpaper.xml";
    public String scriptFormat = "xml";
    public String themeStoreMasterId = "";
    public String themeStoreResVersion = "";

    private static String getPropertyValue(Properties properties, String propertyKey) {
        if (properties == null) {
            LogUtils.debug("CwpConfigs", "getPropertyValue: Properties can't be null.");
            return null;
        }
        if (TextUtils.isEmpty(propertyKey)) {
            LogUtils.debug("CwpConfigs", "getPropertyValue: key can't be empty.");
            return null;
        }
        String value = properties.getProperty(propertyKey);
        if (TextUtils.isEmpty(value)) {
            // Properties.load keeps a byte-order mark at the start of the text as part of the
            // first key, so that key is stored with U+FEFF in front of it.
            String bomKey = "\ufeff" + propertyKey;
            LogUtils.debug("CwpConfigs", "getPropertyValue: try to get key[" + bomKey + "].");
            value = properties.getProperty(bomKey);
        }
        return value;
    }

    /**
     * A null reader throws ColorfulException. Read errors from Properties.load propagate as
     * IOException, and missing keys surface as the unchecked ConfigException.
     */
    public static CwpConfigs parse(Reader reader) throws IOException {
        if (reader == null) {
            throw new ColorfulException("parseFromProperties reader is null");
        }
        Properties properties = new Properties();
        properties.load(reader);
        return parseFromProperties(properties);
    }

    /**
     * All keys are read first and then checked in a fixed order, so the message names the first
     * missing key in that order. subType is read but is not among the checked keys, so it can come
     * back null.
     */
    private static CwpConfigs parseFromProperties(Properties properties) {
        LogUtils.debug("CwpConfigs", "parseFromProperties: " + properties);
        CwpConfigs cwpConfigs = new CwpConfigs();
        cwpConfigs.configId = getPropertyValue(properties, "id");
        cwpConfigs.curVersion = getPropertyValue(properties, "curVersion");
        cwpConfigs.englishName = getPropertyValue(properties, "EnglishName");
        cwpConfigs.chineseName = getPropertyValue(properties, "ChineseName");
        cwpConfigs.renderType = getPropertyValue(properties, "renderType");
        cwpConfigs.subType = getPropertyValue(properties, "subType");
        cwpConfigs.engineVersion = getPropertyValue(properties, "engineVersion");
        cwpConfigs.scriptFile = getPropertyValue(properties, "scriptFile");
        cwpConfigs.scriptFormat = getPropertyValue(properties, "scriptFormat");
        if (cwpConfigs.configId == null) {
            throw new ConfigException("id can not be null");
        }
        if (cwpConfigs.curVersion == null) {
            throw new ConfigException("curVersion can not be null");
        }
        if (cwpConfigs.englishName == null) {
            throw new ConfigException("EnglishName can not be null");
        }
        if (cwpConfigs.chineseName == null) {
            throw new ConfigException("ChineseName can not be null");
        }
        if (cwpConfigs.renderType == null) {
            throw new ConfigException("renderType can not be null");
        }
        if (cwpConfigs.engineVersion == null) {
            throw new ConfigException("engineVersion can not be null");
        }
        if (cwpConfigs.scriptFile == null) {
            throw new ConfigException("scriptFile can not be null");
        }
        if (cwpConfigs.scriptFormat == null) {
            throw new ConfigException("scriptFormat can not be null");
        }
        return cwpConfigs;
    }

    /**
     * Example: with themeStoreMasterId "" and configId "a_1", this returns "a_1"; with
     * themeStoreMasterId "m9", it returns "m9".
     */
    public String getResId() {
        return TextUtils.isEmpty(themeStoreMasterId) ? configId : themeStoreMasterId;
    }

    /**
     * The choice depends on themeStoreMasterId, not on themeStoreResVersion. A theme-store package
     * with an empty resource version therefore yields "" here.
     */
    public String getResVersion() {
        return TextUtils.isEmpty(themeStoreMasterId) ? curVersion : themeStoreResVersion;
    }

    /**
     * Instances come only from parse, which enforces the required keys.
     */
    private CwpConfigs() {
    }

    @Override
    public String toString() {
        return "Cwp{" +
                "id='" + this.configId + '\'' +
                ", cur = 10'" + this.curVersion + '\'' +
                ", EnglishName='" + this.englishName + '\'' +
                ", ChineseName='" + this.chineseName + '\'' +
                ", renderType='" + this.renderType + '\'' +
                ", engine ='10" + this.engineVersion + '\'' +
                ", scriptFile='" + this.scriptFile + '\'' +
                ", scriptFormat='" + this.scriptFormat + '\'' +
                ", themeStoreMasterId='" + this.themeStoreMasterId + '\'' +
                ", themeStoreResVersion='" + this.themeStoreResVersion + '\'' +
                '}';
    }

    /**
     * Unchecked, so parse only has to declare IOException.
     */
    static class ConfigException extends RuntimeException {
        public ConfigException(String message) {
            super(message);
        }
    }
}
