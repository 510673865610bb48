/*
 * Holds one text entry as seven int values and a single String content, with plain getters and
 * setters. Only setContent changes its input, turning null into "". The ints are stored unchanged,
 * so a weight or coolTime of 0 or below passes through as given.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniSceneText {

    private int libID;
    /**
     * Null until setContent runs, and never null after that.
     */
    private String content;
    private int priority;
    private int checkID;
    private int order;
    private int coolTime;
    private int followDisappear;
    private int weight;
    public int getLibID() {
        return libID;
    }

    public String getContent() {
        return content;
    }

    public int getPriority() {
        return priority;
    }

    public int getCheckID() {
        return checkID;
    }

    public int getOrder() {
        return order;
    }

    public int getCoolTime() {
        return coolTime;
    }

    public int getFollowDisappear() {
        return followDisappear;
    }

    public int getWeight() {
        return weight;
    }

    public void setLibID(final int paramLibID) {
        libID = paramLibID;
    }

    public void setContent(final String paramContent) {
        content = paramContent == null ? "" : paramContent;
    }

    public void setPriority(final int paramPriority) {
        priority = paramPriority;
    }

    public void setCheckID(final int paramCheckID) {
        checkID = paramCheckID;
    }

    public void setOrder(final int paramOrder) {
        order = paramOrder;
    }

    public void setCoolTime(final int paramCoolTime) {
        coolTime = paramCoolTime;
    }

    public void setFollowDisappear(final int paramFollowDisappear) {
        followDisappear = paramFollowDisappear;
    }

    /**
     * No range check: the value is stored exactly as given, and 0 is also what an unset weight
     * reads as.
     */
    public void setWeight(final int paramWeight) {
        weight = paramWeight;
    }
}
