/*
 * Holds one image entry as four int and eight String values in private fields, reachable only
 * through matching getter and setter pairs with no other logic. Callers fill an instance field by
 * field through the setters and then read it back. No call order is enforced, and no value is
 * checked against any range. Each String setter replaces null with the empty string, so a String
 * getter returns null only when its setter was never called.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniSceneImage {

    /**
     * Named iD but exposed as getID and setID. Every int field starts at 0 until it is set, so a
     * stored 0 cannot be told apart from an unset value.
     */
    private int iD;
    private int layer;
    private int moveType;
    private int exitScene;
    /**
     * The eight String fields keep the text exactly as it was passed in; nothing in this class
     * splits or parses them.
     */
    private String delayTime;
    private String res;
    private String pos;
    private String appearParam;
    private String moveParam;
    private String scaleParam;
    private String deadParam;
    private String deadDisappearParam ;

    public int getID() {
        return iD;
    }

    public int getLayer() {
        return layer;
    }

    public int getMoveType() {
        return moveType;
    }

    public int getExitScene() {
        return exitScene;
    }

    public String getRes() {
        return res;
    }

    public String getPos() {
        return pos;
    }

    public String getDelayTime() {
        return delayTime;
    }

    public String getAppearParam() {
        return appearParam;
    }

    public String getMoveParam() {
        return moveParam;
    }

    public String getScaleParam() {
        return scaleParam;
    }

    public String getDeadParam() {
        return deadParam;
    }

    public String getDeadDisappearParam() {
        return deadDisappearParam;
    }

    public void setID(final int paramID) {
        iD = paramID;
    }

    public void setLayer(final int paramLayer) {
        layer = paramLayer;
    }

    public void setMoveType(final int paramMoveType) {
        moveType = paramMoveType;
    }

    public void setExitScene(final int paramExitScene) {
        exitScene = paramExitScene;
    }

    public void setRes(final String paramRes) {
        // A null argument becomes "", so getRes returns "" rather than null after setRes(null).
        res = paramRes == null ? "" : paramRes;
    }

    public void setPos(final String paramPos) {
        pos = paramPos == null ? "" : paramPos;
    }

    public void setDelayTime(final String paramDelayTime) {
        delayTime = paramDelayTime == null ? "" : paramDelayTime;
    }

    public void setAppearParam(final String paramAppearParam) {
        appearParam = paramAppearParam == null ? "" : paramAppearParam;
    }

    public void setMoveParam(final String paramMoveParam) {
        moveParam = paramMoveParam == null ? "" : paramMoveParam;
    }

    public void setScaleParam(final String paramScaleParam) {
        scaleParam = paramScaleParam == null ? "" : paramScaleParam;
    }

    public void setDeadParam(final String paramDeadParam) {
        deadParam = paramDeadParam == null ? "" : paramDeadParam;
    }

    public void setDeadDisappearParam(final String paramDeadDisappearParam) {
        deadDisappearParam = paramDeadDisappearParam == null ? "" : paramDeadDisappearParam;
    }
}
