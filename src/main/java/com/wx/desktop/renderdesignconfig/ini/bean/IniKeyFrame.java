/*
 * Holds one key-frame record: height, width, order, resType, time and timelineID as ints, and
 * param, pos and resSrc as strings. Setters store what they are given, with null strings turned
 * into empty ones. Nothing here links frames to each other or sorts them by order or time.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

//关键帧数据
public final class IniKeyFrame {
    private int height;
    /**
     * Kept as given; duplicates and gaps are not checked here.
     */
    private int order;
    private String param;
    /**
     * Position kept as unparsed text, unlike width and height, which are ints.
     */
    private String pos;
    private String resSrc;
    private int resType;
    /**
     * Plain int with no unit or range applied in this class.
     */
    private int time;
    private int timelineID;
    private int width;

    public int getHeight() {
        return this.height;
    }

    public int getOrder() {
        return this.order;
    }

    public String getParam() {
        return this.param;
    }

    public String getPos() {
        return this.pos;
    }

    public String getResSrc() {
        return this.resSrc;
    }

    public int getResType() {
        return this.resType;
    }

    public int getTime() {
        return this.time;
    }

    public int getTimelineID() {
        return this.timelineID;
    }

    public int getWidth() {
        return this.width;
    }


    public void setHeight(int value) {
        this.height = value;
    }

    public void setOrder(int value) {
        this.order = value;
    }

    public void setParam(String value) {
        if (value == null) {
            value = "";
        }
        this.param = value;
    }

    public void setPos(String value) {
        if (value == null) {
            value = "";
        }
        this.pos = value;
    }

    public void setResSrc(String value) {
        if (value == null) {
            value = "";
        }
        this.resSrc = value;
    }

    public void setResType(int value) {
        this.resType = value;
    }

    public void setTime(int value) {
        this.time = value;
    }


    public void setTimelineID(int value) {
        this.timelineID = value;
    }


    public void setWidth(int value) {
        this.width = value;
    }
}
