package com.wx.desktop.renderdesignconfig.ini.bean;

//空场景内容-只播放对话
public final class IniSceneEmpty {
    private int iD;

    public int getID() {
        return this.iD;
    }

    public void setID(int value) {
        this.iD = value;
    }
}
