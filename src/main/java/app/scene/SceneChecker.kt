/*
 * Decides whether one configured scene may be chosen for a check group. canAcceptGroup applies, in
 * order, the group match, the group cooldown for open-screen scenes, the second-resource rule,
 * LimitChecker, and finally DataChecker. Only a full pass records a cooldown entry under the
 * scene's id key, so each true result changes CooldownStore state.
 */
package app.scene

import app.scene3.SceneManager
import app.util2.LogUtils
import app.config.SceneType
import com.wx.desktop.renderdesignconfig.ini.bean.IniScene

class SceneChecker(
    private val sceneManager: SceneManager,
    val iniScene: IniScene
)  {
    /**
     * Decimal text of sceneID, computed once and used as the key for both DataChecker and
     * CooldownStore.
     */
    private var sceneIdKey = ""

    init {
        this.sceneIdKey = Utils.intToString(this.iniScene.sceneID)
    }

    /**
     * Any count of zero or below rejects the scene. A positive count records the scene in
     * CooldownStore before returning true.
     */
    private fun checkData(checkID: Int): Boolean {
        //根据触发条件id，发起事件
        val count: Int = DataChecker.tryPlay(checkID, this.sceneIdKey)
        if (count < 0) {
            return false
        }

        if (count < 1) {
            return false
        }

        CooldownStore.get(this.sceneIdKey).record()

        return true
    }

    fun canAcceptGroup(curCheckGroup: Int): Boolean {
        if (this.iniScene.getSceneType() == SceneType.OPENSCREEN.value) {
            // A curCheckGroup of 0 accepts a scene from any group; otherwise the groups must match
            // exactly, for example group 2 against check group 3 is rejected.
            if (curCheckGroup != 0 && this.iniScene.getGroup() != curCheckGroup) {
                LogUtils.logInfoTagged(
                    "scene",
                    "check open scene group:" + this.iniScene.getSceneID() + ","
                            + this.iniScene.getGroup() + "!=" + curCheckGroup
                )
                return false
            }

            // The cooldown is looked up by the check group number, not by this scene's key.
            if (CooldownStore.getCooldownEnd(curCheckGroup) > System.currentTimeMillis()) {
                LogUtils.logInfoTagged("scene", "check scene group cd:" + iniScene.sceneID)
                return false
            }
        } else if (this.iniScene.getSceneType() == SceneType.BASE.value) {
            if (curCheckGroup != 0 && this.iniScene.getGroup() != curCheckGroup) {
                LogUtils.logInfoTagged(
                    "scene",
                    "check base scene group:" + this.iniScene.getSceneID() + ","
                            + this.iniScene.getGroup() + "!=" + curCheckGroup
                )
                return false
            }
        }

        // Without second resources, only default scenes continue: isDefault 0 is rejected, while
        // isDefault 1 goes on to the limit and data checks. Scene types other than open-screen and
        // base skip the group checks and start here.
        if (!ResManager.hasSecondRes && this.iniScene.getIsDefault() == 0) {
            return false
        } else if (LimitChecker.canPlayScene(this.iniScene.sceneID)) {
            return checkData(this.iniScene.getCheckID())
        }
        return false
    }

    /**
     * Re-evaluates DataChecker and LimitChecker for the log line instead of reporting a stored
     * result. It does not touch CooldownStore.
     */
    fun logState() {
        LogUtils.logInfo("场景选择id=" + this.iniScene.getSceneID() + "," + "checkID=" + this.iniScene.getCheckID()
                + "," + "weight=" + this.iniScene.weight
                + "," + "isDefault=" + this.iniScene.getIsDefault()
                + "," + "isHasSecondRes=" + ResManager.hasSecondRes
                + "," + "dataCheck=" + DataChecker
            .tryPlay(this.iniScene.checkID, this.sceneIdKey)
                + "," + "ContentLimit=" + LimitChecker
            .canPlayScene(this.iniScene.sceneID)
                + "," + "UserData.friendValue="
        )
    }
}
