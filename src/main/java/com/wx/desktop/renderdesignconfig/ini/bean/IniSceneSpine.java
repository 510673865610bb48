/*
 * Holds one spine entry as five int and ten String values behind getter and setter pairs, with no
 * logic beyond null handling. An instance is filled through its setters in any order and read back
 * through the getters, and nothing is validated or derived. Each String setter stores "" in place
 * of null. A String field whose setter was never called stays null, so readers cannot count on
 * non-null values unless every String setter has run.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniSceneSpine {

    private int iD;
    private int layer;
    private int moveType;
    private int exitScene;
    /**
     * Compared with IniSceneImage, this holder adds changeID, animationName and dialogueParam; its
     * other twelve fields match that class one for one.
     */
    private int changeID;
    private String animationName;
    private String delayTime;
    private String res;
    private String pos;
    private String dialogueParam;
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

    public String getAnimationName() {
        return animationName;
    }

    public String getDialogueParam() {
        return dialogueParam;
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

    public int getChangeID() {
        return changeID;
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
        res = paramRes == null ? "" : paramRes;
    }

    public void setPos(final String paramPos) {
        pos = paramPos == null ? "" : paramPos;
    }

    public void setDelayTime(final String paramDelayTime) {
        delayTime = paramDelayTime == null ? "" : paramDelayTime;
    }

    public void setAnimationName(final String paramAnimationName) {
        // For example, setAnimationName(null) leaves animationName as "", and getAnimationName
        // then returns "" rather than null.
        animationName = paramAnimationName == null ? "" : paramAnimationName;
    }

    public void setDialogueParam(final String paramDialogueParam) {
        dialogueParam = paramDialogueParam == null ? "" : paramDialogueParam;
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

    public void setChangeID(final int paramChangeID) {
        // Any int is accepted as is, including 0 and negatives; 0 is also the value before this
        // setter runs.
        changeID = paramChangeID;
    }
}
