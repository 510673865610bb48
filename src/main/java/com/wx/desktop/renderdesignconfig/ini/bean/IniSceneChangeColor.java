package com.wx.desktop.renderdesignconfig.ini.bean;

//角色的颜色覆盖层
public final class IniSceneChangeColor {
    private int iD;
    private int isWhite;

    public int getID() {
        return this.iD;
    }

    public int getIsWhite() {
        return this.isWhite;
    }

    public void setID(int value) {
        this.iD = value;
    }

    public void setIsWhite(int value) {
        this.isWhite = value;
    }
}
