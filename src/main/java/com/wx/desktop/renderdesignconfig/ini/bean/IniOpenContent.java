package com.wx.desktop.renderdesignconfig.ini.bean;

//开场分镜或其他分镜内容
public final class IniOpenContent {
    /**
     * res is the only String field. It reads null until setRes runs, and all int fields start at
     * 0.
     */
    private int cD;
    private int changeType;
    private int dialogueID;
    private int iD;
    private int order;
    private int priorityGroup;
    private String res;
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


    public void setCD(int i) {
        this.cD = i;
    }

    public void setChangeType(int i) {
        this.changeType = i;
    }

    public void setDialogueID(int i) {
        this.dialogueID = i;
    }

    public void setID(int i) {
        this.iD = i;
    }

    public void setOrder(int i) {
        this.order = i;
    }

    public void setPriorityGroup(int i) {
        this.priorityGroup = i;
    }

    /**
     * null is stored as "", so res is non-null after any call.
     */
    public void setRes(String value) {
        if (value == null) {
            value = "";
        }
        this.res = value;
    }


    public void setWeight(int i) {
        this.weight = i;
    }
}
