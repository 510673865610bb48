/*
 * Holds one dialogue-content record of twelve fields, three strings and nine ints, behind getters
 * and setters that store values as given. String setters replace null with an empty string, so
 * content, offsetPos and subParam are non-null once set, while ints start at 0 and are never
 * range-checked.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniDialogueContent {
    private int appearType;
    private String content;
    private int contentID;
    private int contentType;
    private int delayTime;
    private int dialogueType;
    private int loopTime;
    /**
     * Kept as raw text; nothing in this class parses it into coordinates.
     */
    private String offsetPos;
    private int percent;
    private int playNum;
    private int roleID;
    private String subParam;

    public int getAppearType() {
        return this.appearType;
    }

    public String getContent() {
        return this.content;
    }

    public int getContentID() {
        return this.contentID;
    }

    public int getContentType() {
        return this.contentType;
    }

    public int getDelayTime() {
        return this.delayTime;
    }

    public int getDialogueType() {
        return this.dialogueType;
    }

    public int getLoopTime() {
        return this.loopTime;
    }

    public String getOffsetPos() {
        return this.offsetPos;
    }

    public int getPercent() {
        return this.percent;
    }

    public int getPlayNum() {
        return this.playNum;
    }

    public int getRoleID() {
        return this.roleID;
    }

    public String getSubParam() {
        return this.subParam;
    }


    public void setAppearType(int value) {
        this.appearType = value;
    }

    public void setContent(String value) {
        // Null becomes "" here; getContent before any setContent call still returns null.
        if (value == null) {
            value = "";
        }
        this.content = value;
    }

    public void setContentID(int value) {
        this.contentID = value;
    }

    public void setContentType(int value) {
        this.contentType = value;
    }

    /**
     * Stored as an int, unlike IniSceneDialogue, where delayTime is a string.
     */
    public void setDelayTime(int value) {
        this.delayTime = value;
    }

    public void setDialogueType(int value) {
        this.dialogueType = value;
    }

    public void setLoopTime(int value) {
        this.loopTime = value;
    }

    public void setOffsetPos(String value) {
        if (value == null) {
            value = "";
        }
        this.offsetPos = value;
    }

    public void setPercent(int value) {
        this.percent = value;
    }

    public void setPlayNum(int value) {
        this.playNum = value;
    }

    public void setRoleID(int value) {
        this.roleID = value;
    }

    public void setSubParam(String value) {
        if (value == null) {
            value = "";
        }
        this.subParam = value;
    }
}
