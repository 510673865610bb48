package com.wx.desktop.renderdesignconfig.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util2.LogUtils;
import app.util2.SpUtils;
import app.util2.TextUtils2;

/**
 * The current user of the render-design scene.
 */
public class UserData {
    public static UserInfo userInfo = new UserInfo();

    public static void init(UserInfo info) {
        userInfo = info != null ? info : new UserInfo();
    }

    public static int getRoleID() {
        return userInfo.roleID;
    }

    public static void setRoleID(int roleId) {
        userInfo.roleID = roleId;
    }

    /** Takes the role saved by the last apply. */
    public static void refresh() {
        int roleId = SpUtils.getRoleId();
        if (roleId > 0) {
            userInfo.roleID = roleId;
        }
    }

    /** "1,2,3" to [1, 2, 3]; empty or null text gives an empty list, bad items are left out. */
    public static List<Integer> toDlc(String text) {
        List<Integer> list = new ArrayList<>();
        if (TextUtils2.isEmpty(text)) {
            return list;
        }
        for (String s : text.split(",")) {
            try {
                list.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                LogUtils.logDebugTagged("UserData", "toDlc: " + s);
            }
        }
        return list;
    }

    public static void addDlcs(int... dlcs) {
        for (int dlc : dlcs) {
            if (!userInfo.dlcList.contains(dlc)) {
                userInfo.dlcList.add(dlc);
            }
        }
    }

    /** data is a JSON object of property id to value, e.g. {"3":20}. */
    public static void RefreshLimitData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                userInfo.properties.put(Integer.parseInt(key), json.getInt(key));
            }
        } catch (Exception e) {
            LogUtils.logError("UserData", "RefreshLimitData", e);
        }
    }

    /** The user's property reaches the value; a property the host never sent counts as 0. */
    public static boolean isAuthority(int propertyId, int value) {
        Integer have = userInfo.properties.get(propertyId);
        return (have == null ? 0 : have) >= value;
    }
}
