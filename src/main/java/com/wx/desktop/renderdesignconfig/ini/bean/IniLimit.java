/*
 * Holds one limit record: iD, relationType, subType, type and typeParam1 as ints, and param1 to
 * param4 and typeParam2 as strings. String setters turn null into an empty string, so a field that
 * has been set is never null; ints are stored without range checks. typeParam1 and typeParam2
 * differ in type, so a caller must use the matching getter.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniLimit {
    private int iD;
    private String param1;
    private String param2;
    private String param3;
    private String param4;
    private int relationType;
    private int subType;
    private int type;
    /**
     * An int, while its sibling typeParam2 is a string, so a text value cannot be stored in this
     * slot.
     */
    private int typeParam1;
    private String typeParam2;

    public int getID() {
        return this.iD;
    }

    public String getParam1() {
        return this.param1;
    }

    public String getParam2() {
        return this.param2;
    }

    public String getParam3() {
        return this.param3;
    }

    public String getParam4() {
        return this.param4;
    }

    public int getRelationType() {
        return this.relationType;
    }

    public int getSubType() {
        return this.subType;
    }

    public int getType() {
        return this.type;
    }

    public int getTypeParam1() {
        return this.typeParam1;
    }

    public String getTypeParam2() {
        return this.typeParam2;
    }


    public void setID(int value) {
        this.iD = value;
    }

    /**
     * Null becomes "", so the param getters return null only when their setter was never called.
     */
    public void setParam1(String value) {
        if (value == null) {
            value = "";
        }
        this.param1 = value;
    }

    public void setParam2(String value) {
        if (value == null) {
            value = "";
        }
        this.param2 = value;
    }

    public void setParam3(String value) {
        if (value == null) {
            value = "";
        }
        this.param3 = value;
    }

    public void setParam4(String value) {
        if (value == null) {
            value = "";
        }
        this.param4 = value;
    }

    public void setRelationType(int value) {
        this.relationType = value;
    }

    public void setSubType(int value) {
        this.subType = value;
    }

    public void setType(int value) {
        this.type = value;
    }

    public void setTypeParam1(int value) {
        this.typeParam1 = value;
    }

    public void setTypeParam2(String value) {
        if (value == null) {
            value = "";
        }
        this.typeParam2 = value;
    }
}
