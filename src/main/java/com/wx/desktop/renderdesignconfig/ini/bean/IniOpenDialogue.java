/*
 * Holds one dialogue default record: nine ints for timing, position, frame style, order and type,
 * plus the deadDisappearParam and text strings. Setters store values unchanged, except that null
 * strings become empty strings; ints start at 0.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

//各类动画默认泡泡配置表
public final class IniOpenDialogue {
    private int appearType;
    /**
     * Raw text, not parsed here; IniSceneDialogue has a field with the same name and the same null
     * handling.
     */
    private String deadDisappearParam;
    private int delayTime;
    private int dialogueID;
    private int frameType;
    /**
     * Stored without a unit or range check; zero and negative values are kept.
     */
    private int lifeTime;
    private int order;
    /**
     * posX and posY are ints, unlike the string offsetPos in IniDialogueRule and
     * IniDialogueContent; no bounds are applied.
     */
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

    public String getText() {
        return this.text;
    }

    public int getType() {
        return this.type;
    }


    public void setAppearType(int value) {
        this.appearType = value;
    }

    public void setDeadDisappearParam(String value) {
        if (value == null) {
            value = "";
        }
        this.deadDisappearParam = value;
    }

    public void setDelayTime(int value) {
        this.delayTime = value;
    }

    public void setDialogueID(int value) {
        this.dialogueID = value;
    }


    public void setFrameType(int value) {
        this.frameType = value;
    }


    public void setLifeTime(int value) {
        this.lifeTime = value;
    }

    public void setOrder(int value) {
        this.order = value;
    }

    public void setPosX(int value) {
        this.posX = value;
    }

    public void setPosY(int value) {
        this.posY = value;
    }

    public void setText(String value) {
        if (value == null) {
            value = "";
        }
        this.text = value;
    }

    public void setType(int value) {
        this.type = value;
    }

}
