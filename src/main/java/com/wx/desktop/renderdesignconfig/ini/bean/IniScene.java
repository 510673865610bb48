/*
 * Holds one scene record: seven ints and three strings (chargeExitCondition, chargeVideo,
 * exitCondition). String setters store null as an empty string, and no setter validates fields or
 * links them.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniScene {
    /**
     * Condition text kept unparsed; the charge and non-charge exit conditions are separate fields
     * with the same null handling.
     */
    private String chargeExitCondition;
    private String chargeVideo;
    /**
     * Only an int; nothing here checks that it matches an IniDataCheck ID.
     */
    private int checkID;
    private String exitCondition;
    private int group;
    /**
     * An int, not a boolean, and any value is accepted, so nothing limits it to 0 or 1.
     */
    private int isDefault;
    private int roleID;
    private int sceneID;
    private int sceneType;
    /**
     * Stored as given with no check on its sign or size.
     */
    private int weight;


    public String getChargeExitCondition() {
        return this.chargeExitCondition;
    }

    public String getChargeVideo() {
        return this.chargeVideo;
    }


    public int getCheckID() {
        return this.checkID;
    }

    public String getExitCondition() {
        return this.exitCondition;
    }

    public int getGroup() {
        return this.group;
    }

    public int getIsDefault() {
        return this.isDefault;
    }

    public int getRoleID() {
        return this.roleID;
    }

    public int getSceneID() {
        return this.sceneID;
    }

    public int getSceneType() {
        return this.sceneType;
    }

    public int getWeight() {
        return this.weight;
    }


    public void setChargeExitCondition(String value) {
        if (value == null) {
            value = "";
        }
        this.chargeExitCondition = value;
    }

    public void setChargeVideo(String value) {
        if (value == null) {
            value = "";
        }
        this.chargeVideo = value;
    }


    public void setCheckID(int value) {
        this.checkID = value;
    }

    public void setExitCondition(String value) {
        if (value == null) {
            value = "";
        }
        this.exitCondition = value;
    }

    public void setGroup(int value) {
        this.group = value;
    }

    public void setIsDefault(int value) {
        this.isDefault = value;
    }

    public void setRoleID(int value) {
        this.roleID = value;
    }

    public void setSceneID(int value) {
        this.sceneID = value;
    }

    public void setSceneType(int value) {
        this.sceneType = value;
    }

    public void setWeight(int value) {
        this.weight = value;
    }
}
