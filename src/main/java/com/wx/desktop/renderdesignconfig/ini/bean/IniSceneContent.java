/*
 * Holds one scene-content record: chargeStatus, order, relationType and sceneID as ints, and four
 * condition strings, six content strings and triggerID as strings. Every string setter stores null
 * as an empty string, so each string getter returns null only while its setter has not run. The
 * fields are independent; nothing here combines the conditions or picks a content slot.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniSceneContent {
    /**
     * Any int is kept; no mapping to a charging state happens in this class.
     */
    private int chargeStatus;
    /**
     * condition1 to condition4 are separate fields, not a list, so adding a fifth needs a new
     * field, getter and setter.
     */
    private String condition1;
    private String condition2;
    private String condition3;
    private String condition4;
    /**
     * Six fixed content slots, each with its own getter and setter; an unused slot stays null
     * until its setter is called.
     */
    private String content1;
    private String content2;
    private String content3;
    private String content4;
    private String content5;
    private String content6;
    private int order;
    /**
     * Stored as given; this class does not apply it to the conditions.
     */
    private int relationType;
    private int sceneID;
    /**
     * A string, while sceneID is an int; it is not split or parsed here.
     */
    private String triggerID;

    public int getChargeStatus() {
        return this.chargeStatus;
    }

    public String getCondition1() {
        return this.condition1;
    }

    public String getCondition2() {
        return this.condition2;
    }

    public String getCondition3() {
        return this.condition3;
    }

    public String getCondition4() {
        return this.condition4;
    }

    public String getContent1() {
        return this.content1;
    }

    public String getContent2() {
        return this.content2;
    }

    public String getContent3() {
        return this.content3;
    }

    public String getContent4() {
        return this.content4;
    }

    public String getContent5() {
        return this.content5;
    }

    public String getContent6() {
        return this.content6;
    }

    public int getOrder() {
        return this.order;
    }

    public int getRelationType() {
        return this.relationType;
    }

    public int getSceneID() {
        return this.sceneID;
    }

    public String getTriggerID() {
        return this.triggerID;
    }


    public void setChargeStatus(int value) {
        this.chargeStatus = value;
    }

    public void setCondition1(String value) {
        if (value == null) {
            value = "";
        }
        this.condition1 = value;
    }

    public void setCondition2(String value) {
        if (value == null) {
            value = "";
        }
        this.condition2 = value;
    }

    public void setCondition3(String value) {
        if (value == null) {
            value = "";
        }
        this.condition3 = value;
    }

    public void setCondition4(String value) {
        if (value == null) {
            value = "";
        }
        this.condition4 = value;
    }

    public void setContent1(String value) {
        if (value == null) {
            value = "";
        }
        this.content1 = value;
    }

    public void setContent2(String value) {
        if (value == null) {
            value = "";
        }
        this.content2 = value;
    }

    public void setContent3(String value) {
        if (value == null) {
            value = "";
        }
        this.content3 = value;
    }

    public void setContent4(String value) {
        if (value == null) {
            value = "";
        }
        this.content4 = value;
    }

    public void setContent5(String value) {
        if (value == null) {
            value = "";
        }
        this.content5 = value;
    }

    public void setContent6(String value) {
        if (value == null) {
            value = "";
        }
        this.content6 = value;
    }

    public void setOrder(int value) {
        this.order = value;
    }

    public void setRelationType(int value) {
        this.relationType = value;
    }

    public void setSceneID(int value) {
        this.sceneID = value;
    }

    /**
     * Null becomes "", the same as in every other string setter of this class.
     */
    public void setTriggerID(String value) {
        if (value == null) {
            value = "";
        }
        this.triggerID = value;
    }
}
