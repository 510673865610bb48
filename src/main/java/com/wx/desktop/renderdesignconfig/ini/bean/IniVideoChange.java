/*
 * Holds one video change entry as six ints, a triggerID string and six check parameter strings,
 * with plain getters and setters and no other logic. It has the same triggerID and six checkParam
 * slots as IniSpineChange, and it adds changeType, openDialogueTrigger and needSecondRes. Each
 * String setter maps null to "", and the ints are stored as given. String fields left unset read
 * as null.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniVideoChange {

    private int iD;
    /**
     * All six ints default to 0 and accept any value, including negatives, so a stored 0 cannot be
     * told apart from an unset field.
     */
    private int changeType;
    private int order;
    private int playEnd;
    /**
     * openDialogueTrigger and needSecondRes are ints rather than booleans, so a stored 2 stays 2;
     * nothing here narrows them to 0 or 1.
     */
    private int openDialogueTrigger;
    private int needSecondRes;
    private String triggerID;
    /**
     * The check parameters are kept as text exactly as passed in; nothing in this class splits or
     * validates them.
     */
    private String checkParam1;
    private String checkParam2;
    private String checkParam3;
    private String checkParam4;
    private String checkParam5;
    private String checkParam6;

    public int getID() {
        return iD;
    }

    public int getChangeType() {
        return changeType;
    }

    public int getOrder() {
        return order;
    }

    public int getPlayEnd() {
        return playEnd;
    }

    public int getOpenDialogueTrigger() {
        return openDialogueTrigger;
    }

    public int getNeedSecondRes() {
        return needSecondRes;
    }

    public String getTriggerID() {
        return triggerID;
    }

    public String getCheckParam1() {
        return checkParam1;
    }

    public String getCheckParam2() {
        return checkParam2;
    }

    public String getCheckParam3() {
        return checkParam3;
    }

    public String getCheckParam4() {
        return checkParam4;
    }

    public String getCheckParam5() {
        return checkParam5;
    }

    public String getCheckParam6() {
        return checkParam6;
    }

    public void setID(final int paramID) {
        iD = paramID;
    }

    public void setChangeType(final int paramChangeType) {
        changeType = paramChangeType;
    }

    public void setOrder(final int paramOrder) {
        order = paramOrder;
    }

    public void setPlayEnd(final int paramPlayEnd) {
        playEnd = paramPlayEnd;
    }

    public void setOpenDialogueTrigger(final int paramOpenDialogueTrigger) {
        openDialogueTrigger = paramOpenDialogueTrigger;
    }

    public void setNeedSecondRes(final int paramNeedSecondRes) {
        needSecondRes = paramNeedSecondRes;
    }

    public void setTriggerID(final String paramTriggerID) {
        // For example, setTriggerID(null) makes getTriggerID return "", while a fresh instance
        // returns null.
        triggerID = paramTriggerID == null ? "" : paramTriggerID;
    }

    public void setCheckParam1(final String paramCheckParam1) {
        checkParam1 = paramCheckParam1 == null ? "" : paramCheckParam1;
    }

    public void setCheckParam2(final String paramCheckParam2) {
        checkParam2 = paramCheckParam2 == null ? "" : paramCheckParam2;
    }

    public void setCheckParam3(final String paramCheckParam3) {
        checkParam3 = paramCheckParam3 == null ? "" : paramCheckParam3;
    }

    public void setCheckParam4(final String paramCheckParam4) {
        checkParam4 = paramCheckParam4 == null ? "" : paramCheckParam4;
    }

    public void setCheckParam5(final String paramCheckParam5) {
        checkParam5 = paramCheckParam5 == null ? "" : paramCheckParam5;
    }

    public void setCheckParam6(final String paramCheckParam6) {
        checkParam6 = paramCheckParam6 == null ? "" : paramCheckParam6;
    }
}
