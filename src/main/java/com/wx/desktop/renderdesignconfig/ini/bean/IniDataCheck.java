/*
 * Holds one check record of four string parameters and eight int fields, read and written only
 * through plain getters and setters with no validation or cross-field rules. Each string setter
 * turns null into an empty string, so a string getter returns null only while its setter has never
 * run; ints start at 0.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniDataCheck {
    /**
     * Stays null until setCheckParam1 runs; the same holds for the other three params.
     */
    private String checkParam1;
    private String checkParam2;
    private String checkParam3;
    private String checkParam4;
    private int coolTime;
    private int dayNum;
    private int iD;
    private int percent;
    private int playNum;
    private int relationType;
    private int sceneNum;
    private int totalNum;

    public String getCheckParam1() {
        return this.checkParam1;
    }

    public String getCheckParam2() {
        return this.checkParam2;
    }

    public String getCheckParam3() {
        return this.checkParam3;
    }

    public String getCheckParam4() {
        return this.checkParam4;
    }

    /**
     * Stored as given; zero and negative values pass through unchecked.
     */
    public int getCoolTime() {
        return this.coolTime;
    }

    public int getDayNum() {
        return this.dayNum;
    }

    public int getID() {
        return this.iD;
    }


    public int getPercent() {
        return this.percent;
    }


    public int getPlayNum() {
        return this.playNum;
    }

    public int getRelationType() {
        return this.relationType;
    }


    public int getSceneNum() {
        return this.sceneNum;
    }

    public int getTotalNum() {
        return this.totalNum;
    }


    public void setCheckParam1(String value) {
        // Null maps to "", so a caller reading this param after it has been set needs no null
        // check.
        if (value == null) {
            value = "";
        }
        this.checkParam1 = value;
    }

    public void setCheckParam2(String value) {
        if (value == null) {
            value = "";
        }
        this.checkParam2 = value;
    }

    public void setCheckParam3(String value) {
        if (value == null) {
            value = "";
        }
        this.checkParam3 = value;
    }

    public void setCheckParam4(String value) {
        if (value == null) {
            value = "";
        }
        this.checkParam4 = value;
    }

    public void setCoolTime(int value) {
        this.coolTime = value;
    }

    public void setDayNum(int value) {
        this.dayNum = value;
    }

    /**
     * No uniqueness check, so two records may carry the same ID.
     */
    public void setID(int value) {
        this.iD = value;
    }


    /**
     * Not clamped to any range; any int is kept.
     */
    public void setPercent(int value) {
        this.percent = value;
    }


    public void setPlayNum(int value) {
        this.playNum = value;
    }


    public void setRelationType(int value) {
        this.relationType = value;
    }


    public void setSceneNum(int value) {
        this.sceneNum = value;
    }


    public void setTotalNum(int value) {
        this.totalNum = value;
    }
}
