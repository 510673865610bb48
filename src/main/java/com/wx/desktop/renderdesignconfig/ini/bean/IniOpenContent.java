/*
 * Holds one content row as seven ints and a res string, stored as given, with a null res replaced
 * by an empty string. No field is checked against another.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

//开场分镜或其他分镜内容
public final class IniOpenContent {
    private int cD;
    private int changeType;
    private int dialogueID;
    private int iD;
    private int order;
    private int priorityGroup;
    private String res;
    /**
     * Stored unchanged; nothing checks that weights are positive or that they add up to any total.
     */
    private int weight;

    public int getCD() {
        return this.cD;
    }

    public int getChangeType() {
        return this.changeType;
    }

    public int getDialogueID() {
        return this.dialogueID;
    }

    public int getID() {
        return this.iD;
    }

    public int getOrder() {
        return this.order;
    }

    public int getPriorityGroup() {
        return this.priorityGroup;
    }

    public String getRes() {
        return this.res;
    }

    public int getWeight() {
        return this.weight;
    }


    public void setCD(int value) {
        this.cD = value;
    }

    public void setChangeType(int value) {
        this.changeType = value;
    }

    public void setDialogueID(int value) {
        this.dialogueID = value;
    }

    public void setID(int value) {
        this.iD = value;
    }

    public void setOrder(int value) {
        this.order = value;
    }

    public void setPriorityGroup(int value) {
        this.priorityGroup = value;
    }

    /**
     * A null res is stored as "", so getRes returns non-null after this call.
     */
    public void setRes(String value) {
        if (value == null) {
            value = "";
        }
        this.res = value;
    }


    public void setWeight(int value) {
        this.weight = value;
    }
}
