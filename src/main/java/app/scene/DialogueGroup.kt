/*
 * Picks one dialogue id for a group using cooldowns, a data check and a weighted random draw, then
 * creates an OpenDialogue for every open-dialogue config row that carries that id. All of this
 * happens in the constructor. The companion's chooseDialogueId runs first and records a cooldown
 * for the chosen row, so building a group has that side effect even when no rows match. stopAll
 * disposes and clears every dialogue, while removeDialogue drops them one at a time.
 */
package app.scene

import android.os.SystemClock
import app.scene2.OpenDialogue
import app.scene3.SceneManager
import app.util2.LogUtils
import app.config.GameConfig
import com.wx.desktop.renderdesignconfig.ini.bean.IniDialogueGroup
import com.wx.desktop.renderdesignconfig.ini.bean.IniOpenDialogue

class DialogueGroup(sceneManager: SceneManager, groupId: Int) {
    
    private val groupId: Int
    private val dialogues: MutableList<OpenDialogue> = mutableListOf()
    
    init {
        this.groupId = groupId
        
        // 选择对话ID
        val dialogueId = chooseDialogueId(groupId)
        // Zero means no row was chosen, so the group stays empty and hasDialogues returns false.
        if (dialogueId > 0) {
            // 获取所有该对话ID的配置
            val allDialogues = ResManager.iniManager?.getSection(IniOpenDialogue::class.java)
            
            allDialogues?.entries?.forEach { entry ->
                val dialogueConfig = entry.value
                if (dialogueConfig.dialogueID == dialogueId) {
                    dialogues.add(
                        OpenDialogue(
                                sceneManager,
                            this,
                            dialogueConfig
                        )
                    )
                }
            }
        }
    }
    
    fun stopAll() {
        dialogues.forEach { dialogue ->
            dialogue.dispose()
        }
        dialogues.clear()
    }
    
    fun hasDialogues(): Boolean = dialogues.isNotEmpty()
    
    fun removeDialogue(dialogue: OpenDialogue) {
        dialogues.remove(dialogue)
    }
    
    companion object {
        fun chooseDialogueId(groupId: Int): Int {
            val allGroups = ResManager.iniManager?.getSection(IniDialogueGroup::class.java) ?: return 0

            // Cooldowns here are compared against time since boot, not the wall-clock time that
            // DialoguePlayer uses.
            val currentTime = SystemClock.elapsedRealtime()
            
            // 筛选满足条件的对话组
            val validGroups = mutableListOf<IniDialogueGroup>()
            var totalWeight = 0
            
            allGroups.entries.forEach { entry ->
                val group = entry.value
                if (group.groupID == groupId) {
                    val groupTime = CooldownStore.getGroupCooldown(group.cdGroupID)
                    val groupDialogueTime = CooldownStore.getGroupDialogueCooldown(groupId, group.dialogueID)

                    // A row qualifies only when its shared cdGroup cooldown and its own
                    // group-and-dialogue cooldown have both reached now and its check passes. A
                    // zero-weight row qualifies but can never be drawn below.
                    if (groupTime <= currentTime &&
                        groupDialogueTime <= currentTime &&
                        DataChecker.tryPlay(group.checkID) > 0) {
                        validGroups.add(group)
                        totalWeight += group.weight
                    }
                }
            }
            
            // 如果有符合条件的组，根据对应的 weight 进行选择
            if (validGroups.size > 0 && totalWeight > 0) {
                // The loop subtracts each weight until r falls inside one. For example, weights 3
                // and 5 give a total of 8: with r = 4 the first is skipped (4 ≥ 3, r becomes 1)
                // and the second is picked.
                var r = Utils.randomInRange(0, totalWeight - 1)
                
                for (group in validGroups) {
                    if (r < group.weight) {
                        LogUtils.logInfoTagged(GameConfig.logTag(), "open dialogue choose:" + group.groupID + "," + group.dialogueID)
                        CooldownStore.setGroupCooldown(group.groupID, group.cdGroupID, group.dialogueID)
                        return group.dialogueID
                    }
                    r -= group.weight
                }
            }
            // Reached when the section is missing, nothing qualified or all weights are zero.
            return 0
        }
    }
}
