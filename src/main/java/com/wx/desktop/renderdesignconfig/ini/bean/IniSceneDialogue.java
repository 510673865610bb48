/*
 * Holds one scene-dialogue record: iD, layer, type, targetID, targetType and followDead as ints,
 * and appearParam, deadDisappearParam, deadParam, delayTime, offsetPos and three text fields as
 * strings. Every string setter replaces null with an empty string, and the int setters store any
 * value. Nothing here parses the string fields or relates them to each other.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniSceneDialogue {
    private String appearParam;
    private String deadDisappearParam;
    private String deadParam;
    /**
     * Stored as a string, unlike the int delayTime of IniDialogueRule and IniDialogueContent, so a
     * caller must parse it before using it as a time.
     */
    private String delayTime;
    /**
     * An int rather than a boolean; any value is accepted.
     */
    private int followDead;
    private int iD;
    private int layer;
    private String offsetPos;
    /**
     * Paired with targetType by name only; this class keeps the two independent and checks
     * neither.
     */
    private int targetID;
    private int targetType;
    /**
     * Three fixed text slots rather than a list, each set and read on its own.
     */
    private String text1;
    private String text2;
    private String text3;
    private int type;

    public String getAppearParam() {
        return this.appearParam;
    }

    public String getDeadDisappearParam() {
        return this.deadDisappearParam;
    }

    public String getDeadParam() {
        return this.deadParam;
    }

    public String getDelayTime() {
        return this.delayTime;
    }

    public int getFollowDead() {
        return this.followDead;
    }

    public int getID() {
        return this.iD;
    }

    public int getLayer() {
        return this.layer;
    }

    public String getOffsetPos() {
        return this.offsetPos;
    }

    public int getTargetID() {
        return this.targetID;
    }

    public int getTargetType() {
        return this.targetType;
    }

    public String getText1() {
        return this.text1;
    }

    public String getText2() {
        return this.text2;
    }

    public String getText3() {
        return this.text3;
    }

    public int getType() {
        return this.type;
    }


    public void setAppearParam(String value) {
        if (value == null) {
            value = "";
        }
        this.appearParam = value;
    }

    public void setDeadDisappearParam(String value) {
        if (value == null) {
            value = "";
        }
        this.deadDisappearParam = value;
    }

    public void setDeadParam(String value) {
        if (value == null) {
            value = "";
        }
        this.deadParam = value;
    }

    /**
     * Null becomes "", so code that parses this value has to handle an empty string rather than
     * null.
     */
    public void setDelayTime(String value) {
        if (value == null) {
            value = "";
        }
        this.delayTime = value;
    }


    public void setFollowDead(int value) {
        this.followDead = value;
    }


    public void setID(int value) {
        this.iD = value;
    }

    public void setLayer(int value) {
        this.layer = value;
    }

    public void setOffsetPos(String value) {
        if (value == null) {
            value = "";
        }
        this.offsetPos = value;
    }

    public void setTargetID(int value) {
        this.targetID = value;
    }


    public void setTargetType(int value) {
        this.targetType = value;
    }


    public void setText1(String value) {
        if (value == null) {
            value = "";
        }
        this.text1 = value;
    }

    public void setText2(String value) {
        if (value == null) {
            value = "";
        }
        this.text2 = value;
    }

    public void setText3(String value) {
        if (value == null) {
            value = "";
        }
        this.text3 = value;
    }

    public void setType(int value) {
        this.type = value;
    }


}
