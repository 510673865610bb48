/*
 * Stores one frame-style record: a resource string and three ints, with a null resource stored as
 * an empty string.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

//泡泡框图片样式，通过 frameType 与 IniOpenDialogue 关联
public final class IniDialogueFrame {
    private String frameRes;
    private int frameType;
    /**
     * Any int, negative ones included, is kept; no bounds are applied.
     */
    private int textOffsetX;
    private int textOffsetY;

    public String getFrameRes() {
        return this.frameRes;
    }

    public int getFrameType() {
        return this.frameType;
    }

    public int getTextOffsetX() {
        return this.textOffsetX;
    }

    public int getTextOffsetY() {
        return this.textOffsetY;
    }


    public void setFrameRes(String value) {
        if (value == null) {
            value = "";
        }
        this.frameRes = value;
    }

    public void setFrameType(int value) {
        this.frameType = value;
    }

    public void setTextOffsetX(int value) {
        this.textOffsetX = value;
    }

    public void setTextOffsetY(int value) {
        this.textOffsetY = value;
    }
}
