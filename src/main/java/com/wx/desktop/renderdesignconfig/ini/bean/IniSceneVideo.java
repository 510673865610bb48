/*
 * Holds one video entry as seven int and seven String values behind getter and setter pairs.
 * Compared with IniSceneSpine it has no moveType, animationName, moveParam or scaleParam, and it
 * adds openContentID, isLoop and isAlpha. Values are filled through the setters in any order and
 * read back unchanged, and no field is derived from another. Each String setter maps null to "",
 * and a String field left unset stays null.
 */
package com.wx.desktop.renderdesignconfig.ini.bean;

public final class IniSceneVideo {

    private int iD;
    private int layer;
    private int exitScene;
    private int changeID;
    private int openContentID;
    /**
     * isLoop and isAlpha are plain ints, not booleans. Their setters accept any int, so values
     * other than 0 and 1 are kept as given.
     */
    private int isLoop;
    private int isAlpha;
    private String delayTime;
    /**
     * res, pos and the other String fields hold raw text; nothing in this class parses or checks
     * their format.
     */
    private String res;
    private String pos;
    private String dialogueParam;
    private String appearParam;
    private String deadParam;
    private String deadDisappearParam;


    public int getID() {
        return iD;
    }

    public int getLayer() {
        return layer;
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

    public String getDialogueParam() {
        return dialogueParam;
    }

    public String getAppearParam() {
        return appearParam;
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

    public int getOpenContentID() {
        return openContentID;
    }

    public int getIsLoop() {
        return isLoop;
    }

    public int getIsAlpha() {
        return isAlpha;
    }

    public void setID(final int paramID) {
        iD = paramID;
    }

    public void setLayer(final int paramLayer) {
        layer = paramLayer;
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

    public void setDialogueParam(final String paramDialogueParam) {
        dialogueParam = paramDialogueParam == null ? "" : paramDialogueParam;
    }

    public void setAppearParam(final String paramAppearParam) {
        appearParam = paramAppearParam == null ? "" : paramAppearParam;
    }

    public void setDeadParam(final String paramDeadParam) {
        deadParam = paramDeadParam == null ? "" : paramDeadParam;
    }

    public void setDeadDisappearParam(final String paramDeadDisappearParam) {
        // null becomes "" here, as in every String setter of this class.
        deadDisappearParam = paramDeadDisappearParam == null ? "" : paramDeadDisappearParam;
    }

    public void setChangeID(final int paramChangeID) {
        changeID = paramChangeID;
    }

    public void setOpenContentID(final int paramOpenContentID) {
        openContentID = paramOpenContentID;
    }

    public void setIsLoop(final int paramIsLoop) {
        // Stores the int unchanged; for example, setIsLoop(2) makes getIsLoop return 2.
        isLoop = paramIsLoop;
    }

    public void setIsAlpha(final int paramIsAlpha) {
        isAlpha = paramIsAlpha;
    }
}
