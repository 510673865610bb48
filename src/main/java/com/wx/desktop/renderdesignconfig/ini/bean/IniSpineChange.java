/*
 * Holds one spine change entry as three ints, a triggerID string and six check parameter strings,
 * all behind plain getters and setters. Each String setter replaces null with "", and each int is
 * stored as given. No call order is needed, but a String field whose setter never ran reads as
 * null.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniSpineChange {

    private int iD;
    private int order;
    private int playEnd;
    private String triggerID;
    /**
     * The six checkParam fields are independent slots that are handled the same way. Nothing here
     * ties a slot to triggerID or checks how many slots are filled.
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

    public int getOrder() {
        return order;
    }

    public int getPlayEnd() {
        return playEnd;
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

    public void setOrder(final int paramOrder) {
        order = paramOrder;
    }

    public void setPlayEnd(final int paramPlayEnd) {
        playEnd = paramPlayEnd;
    }

    public void setTriggerID(final String paramTriggerID) {
        // triggerID is kept as a String, not an int, so any text passes through;
        // setTriggerID(null) stores "".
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
        // As with the other five slots, null becomes "" and any other text is kept unchanged.
        checkParam6 = paramCheckParam6 == null ? "" : paramCheckParam6;
    }
}
