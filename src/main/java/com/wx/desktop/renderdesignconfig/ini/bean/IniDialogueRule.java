/*
 * Holds one popup-rule record of four ints and a position string; setters store values unchanged,
 * except that a null offsetPos becomes an empty string.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

//泡泡弹出规则-可配置泡泡的弹出位置 出现方式与延迟时间
public final class IniDialogueRule {
    private int appearType;
    private int delayTime;
    private int dialogueType;
    private int iD;
    /**
     * Raw text, not parsed here; null until setOffsetPos runs.
     */
    private String offsetPos;

    public int getAppearType() {
        return this.appearType;
    }

    public int getDelayTime() {
        return this.delayTime;
    }

    public int getDialogueType() {
        return this.dialogueType;
    }

    public int getID() {
        return this.iD;
    }

    public String getOffsetPos() {
        return this.offsetPos;
    }


    public void setAppearType(int value) {
        this.appearType = value;
    }

    public void setDelayTime(int value) {
        this.delayTime = value;
    }

    public void setDialogueType(int value) {
        this.dialogueType = value;
    }

    public void setID(int value) {
        this.iD = value;
    }

    public void setOffsetPos(String value) {
        if (value == null) {
            value = "";
        }
        this.offsetPos = value;
    }
}
