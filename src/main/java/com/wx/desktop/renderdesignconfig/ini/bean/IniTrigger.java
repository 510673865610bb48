package com.wx.desktop.renderdesignconfig.ini.bean;

//触发器-场景内容何时被触发
public final class IniTrigger {
    private int iD;
    private int type;
    private int param1;
    private int param2;
    private int percent;
    private int totalNum;
    private int dayNum;
    private int sceneNum;
    private int playNum;

    public int getID() {
        return this.iD;
    }

    public int getType() {
        return this.type;
    }

    public int getParam1() {
        return this.param1;
    }

    public int getParam2() {
        return this.param2;
    }

    public int getPercent() {
        return this.percent;
    }

    public int getTotalNum() {
        return this.totalNum;
    }

    public int getDayNum() {
        return this.dayNum;
    }

    public int getSceneNum() {
        return this.sceneNum;
    }

    public int getPlayNum() {
        return this.playNum;
    }

    public void setID(int value) {
        this.iD = value;
    }

    public void setType(int value) {
        this.type = value;
    }

    public void setParam1(int value) {
        this.param1 = value;
    }

    public void setParam2(int value) {
        this.param2 = value;
    }

    public void setPercent(int value) {
        this.percent = value;
    }

    public void setTotalNum(int value) {
        this.totalNum = value;
    }

    public void setDayNum(int value) {
        this.dayNum = value;
    }

    public void setSceneNum(int value) {
        this.sceneNum = value;
    }

    public void setPlayNum(int value) {
        this.playNum = value;
    }
}
