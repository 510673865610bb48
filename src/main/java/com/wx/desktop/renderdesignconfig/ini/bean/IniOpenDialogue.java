package com.wx.desktop.renderdesignconfig.ini.bean;

//各类动画默认泡泡配置表
public final class IniOpenDialogue {
    /**
     * Row bean. Only deadDisappearParam and text are Strings, and they read null until set. posX,
     * posY, delayTime and lifeTime are ints that start at 0.
     */
    private int appearType;
    private String deadDisappearParam;
    private int delayTime;
    private int dialogueID;
    private int frameType;
    private int lifeTime;
    private int order;
    private int posX;
    private int posY;
    private String text;
    private int type;

    public int getAppearType() {
        return this.appearType;
    }

    public String getDeadDisappearParam() {
        return this.deadDisappearParam;
    }

    public int getDelayTime() {
        return this.delayTime;
    }

    public int getDialogueID() {
        return this.dialogueID;
    }

    public int getFrameType() {
        return this.frameType;
    }

    public int getLifeTime() {
        return this.lifeTime;
    }

    public int getOrder() {
        return this.order;
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }

    /**
     * Returns null before setText is called, and "" after setText(null).
     */
    public String getText() {
        return this.text;
    }

    public int getType() {
        return this.type;
    }


    public void setAppearType(int i) {
        this.appearType = i;
    }

    /**
     * null becomes "". setText follows the same rule.
     */
    public void setDeadDisappearParam(String value) {
        if (value == null) {
            value = "";
        }
        this.deadDisappearParam = value;
    }

    public void setDelayTime(int i) {
        this.delayTime = i;
    }

    public void setDialogueID(int i) {
        this.dialogueID = i;
    }


    public void setFrameType(int i) {
        this.frameType = i;
    }


    public void setLifeTime(int i) {
        this.lifeTime = i;
    }

    public void setOrder(int i) {
        this.order = i;
    }

    public void setPosX(int i) {
        this.posX = i;
    }

    public void setPosY(int i) {
        this.posY = i;
    }

    public void setText(String value) {
        if (value == null) {
            value = "";
        }
        this.text = value;
    }

    public void setType(int i) {
        this.type = i;
    }

}
