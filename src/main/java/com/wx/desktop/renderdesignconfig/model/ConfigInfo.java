package com.wx.desktop.renderdesignconfig.model;

import android.content.Context;

import app.render6.ConfigPaths;
import app.util2.LogUtils;
import app.util2.SpUtils;

/**
 * What a render-design wallpaper starts from: the role's user info and the two resource keys.
 */
public class ConfigInfo {
    public String resK;
    public String resV;
    public UserInfo userInfo = new UserInfo();

    /**
     * The config that the last start saved (SpUtils role id, ConfigPaths keys), or null when no role
     * was ever applied or its keys can't be read.
     */
    public static ConfigInfo load(Context context) {
        SpUtils.init(context);
        int roleId = SpUtils.getRoleId();
        if (roleId <= 0) {
            return null;
        }
        try {
            String keys = ConfigPaths.readConfig(context, roleId);
            if (keys == null) {
                return null;
            }
            String[] parts = keys.split(",", 2);
            ConfigInfo info = new ConfigInfo();
            info.resK = parts[0];
            info.resV = parts.length > 1 ? parts[1] : null;
            info.userInfo.roleID = roleId;
            return info;
        } catch (Exception e) {
            LogUtils.logError("ConfigInfo", "load", e);
            return null;
        }
    }
}
