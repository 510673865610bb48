package com.wx.desktop.renderdesignconfig.ini.bean;

//开屏对话组
public final class IniDialogueGroup {
    private int iD;
    private int groupID;
    private int cDGroupID;
    private int dialogueID;
    private int checkID;
    private int weight;

    public int getID() {
        return this.iD;
    }

    public int getGroupID() {
        return this.groupID;
    }

    public int getCDGroupID() {
        return this.cDGroupID;
    }

    public int getDialogueID() {
        return this.dialogueID;
    }

    public int getCheckID() {
        return this.checkID;
    }

    public int getWeight() {
        return this.weight;
    }

    public void setID(int value) {
        this.iD = value;
    }

    public void setGroupID(int value) {
        this.groupID = value;
    }

    public void setCDGroupID(int value) {
        this.cDGroupID = value;
    }

    public void setDialogueID(int value) {
        this.dialogueID = value;
    }

    public void setCheckID(int value) {
        this.checkID = value;
    }

    public void setWeight(int value) {
        this.weight = value;
    }
}
