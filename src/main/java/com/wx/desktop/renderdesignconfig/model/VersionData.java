package com.wx.desktop.renderdesignconfig.model;

import app.util2.SpUtils;

/**
 * Resource versions of a role, as RenderDesignManager saved them (res1, res2).
 */
public class VersionData {
    public static int getFirstVersion(int roleId) {
        return SpUtils.getResVersion1(roleId);
    }

    /** The second resource package is there once it has a version. */
    public static boolean isHaveSecondRes(int roleId) {
        return SpUtils.getResVersion2(roleId) > 0;
    }
}
