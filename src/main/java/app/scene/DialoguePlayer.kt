package app.scene

import fenlanex.Sprite
import app.render.element.SceneElement
import app.scene2.ContentDialogue
import app.scene2.TimedScene
import app.scene3.SceneManager
import app.config.GameConfig
import com.wx.desktop.renderdesignconfig.ini.bean.IniDialogueContent
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneText

/**
 * Plays dialogue bubbles for one scene object. start() loads the content, and each later attempt
 * goes through tryPlay.
 */
class DialoguePlayer(
    private val sceneManager: SceneManager,
    private val contentObject: TimedScene<*, *>
) {
    private var currentDialogue: ContentDialogue? = null
    private var followDisappear = false
    private var playCount = 0
    private var loopTask = 0L
    private var delayTask = 0L
    private var content: IniDialogueContent? = null

    /**
     * Ends the shown bubble only when deleteItem is set or the last chosen text had
     * followDisappear. Pending timers are always cancelled.
     */
    private fun reset(deleteItem: Boolean) {
        if (deleteItem || followDisappear) {
            currentDialogue?.end()
            currentDialogue = null
        }
        sceneManager.timerManager.cancel(delayTask)
        sceneManager.timerManager.cancel(loopTask)
    }

    fun stop(deleteItem: Boolean) {
        reset(deleteItem)
    }

    fun tryPlay(): Boolean {
        val time = System.currentTimeMillis()
        // nextAllowedTime is in the companion, so one interval is shared by every DialoguePlayer.
        // It is advanced before the play-count and percent checks, so a failed attempt still uses
        // up the interval.
        if (nextAllowedTime > time) return false
        nextAllowedTime = time + GameConfig.dialogueInterval()
        val randomValue = Utils.randomInRange(0, 100)
        // start() must have loaded content first, or this throws.
        val currentContent = content!!

        // 检查播放次数限制
        if (currentContent.playNum != -1 && playCount >= currentContent.playNum) {
            return false
        }

        // 检查触发概率
        if (currentContent.percent != 0 && randomValue <= currentContent.percent) {

            // 解析并获取可用的libID
            val availableLibIds = parseAvailableIds(currentContent.content)

            // 如果有可用的libID，尝试随机选择一个
            if (availableLibIds.size > 0) {
                val selected = pickSceneText(availableLibIds)
                if (selected != null) {
                    // The flag is kept so that a later reset(false) still ends a bubble that
                    // follows its object.
                    followDisappear = selected.followDisappear > 0
                    var x = 0f
                    var y = 0f
                    // The bubble is anchored at the view's position, or at (0, 0) when there is no
                    // view.
                    val rectangle = contentObject.view
                    if (rectangle != null) {
                        x = rectangle.x
                        y = rectangle.y
                    }

                    currentDialogue = ContentDialogue(
                        sceneManager, selected.content,
                        x, y, currentContent.offsetPos, currentContent.dialogueType, currentContent.appearType
                    )
                    // Counted only when a bubble is actually created.
                    playCount++
                }
            }
            return true
        }
        return false
    }

    /**
     * Ends the previous bubble only if it follows its object, and restarts the play count for the
     * new content.
     */
    fun start(playType: Int, subType: Int, subParam: String) {
        reset(false)
        playCount = 0
        content = ResManager.iniManager?.getByTimeKey(sceneManager.sceneConfig?.roleId!!, playType, subType, subParam, IniDialogueContent::class.java)
        if (content == null) return
        val iniDialogueContent = content!!
        // With a delay, the first attempt waits delayTime. Otherwise it happens now.
        if (iniDialogueContent.delayTime > 0) {
            delayTask = sceneManager.timerManager.schedule(iniDialogueContent.delayTime.toLong(), false) {
                playLoop()
            }
        } else {
            playLoop()
        }
    }

    /**
     * One attempt now, then repeated attempts every loopTime when loopTime is above 0.
     */
    fun playLoop() {
        tryPlay()
        val iniDialogueContent = content!!
        if (iniDialogueContent.loopTime > 0) {
            loopTask = sceneManager.timerManager.schedule(iniDialogueContent.loopTime.toLong(), true) {
                tryPlay()
            }
        }
    }

    companion object {
        private var nextAllowedTime = 0L

        /**
         * 根据优先级和冷却时间，选择一个可播放的 IniSceneText 对象。
         */
        fun pickSceneText(libIDs: List<Int>): IniSceneText? {
            // 1. 获取数据
            val textMap: Map<String, IniSceneText>? = ResManager.iniManager?.getSection(IniSceneText::class.java)

            // 2. 过滤 (Filter)
            val validList = ArrayList<IniSceneText>()
            val currentTime = System.currentTimeMillis()


            if (textMap != null) {
                for ((key, value) in textMap.entries) {
                    // 检查 libID 是否匹配 -> 检查 weight -> 检查冷却时间 -> 检查 checkId

                    if (libIDs.contains(value.libID) && value.weight > 0) {

                        // 冷却检查
                        val coolingTime: Number = CooldownStore.getDialogueCooldown(key)

                        if (coolingTime.toLong() < currentTime) {

                            // 校验
                            if (DataChecker.tryPlay(value.checkID) > 0) {
                                value.weight

                                validList.add(value)
                            }
                        }
                    }
                }
            }

            if (validList.size > 0) {
                // 3. 排序 (Sort)，priority 高的在前
                if (validList.size > 1) {
                    // Sorting descending keeps the top-priority entries at the front, so the loop
                    // below can stop at the first lower priority.
                    validList.sortWith(PriorityComparator())
                }

                // 4. 权重选择 (Weighted Selection)，只在最高优先级的条目中选择
                val topPriority = validList[0].priority
                var totalWeight = 0
                var lastIndex = -1

                for ((i, text) in validList.withIndex()) {
                    if (text.priority == topPriority) {
                        totalWeight += text.weight
                        lastIndex = i
                    } else {
                        break
                    }
                }

                // 随机范围为 0 到 totalWeight - 1
                var interval = Utils.randomInRange(0, totalWeight - 1)

                // Example: top weights 3 and 1 give totalWeight 4 and interval 0..3. Values 0–2
                // pick the first entry and 3 picks the second.
                for (i in 0..lastIndex) {
                    if (interval < validList[i].weight) {
                        val selected = validList[i]

                        // 5. 更新冷却时间 (Update Cooldown)
                        val finalEndTime = currentTime + Utils.secondsToMillis(selected.coolTime)
                        val key = Utils.makeIdPair(selected.libID, selected.order)
                        CooldownStore.setCooldown(key, finalEndTime)
                        CooldownStore.setCooldown(Utils.intToString(selected.libID), finalEndTime)

                        return selected
                    }

                    interval -= validList[i].weight
                }
            }

            return null
        }

        /**
         * 根据冷却时间过滤出可用的 libID 列表。
         */
        fun parseAvailableIds(sContent: String): List<Int> {
            // Input must be comma-separated integers with no spaces. toInt runs only on pieces
            // whose cooldown has passed.
            val rawIdStrings = sContent.split(",")

            val availableIds = ArrayList<Int>()
            val currentTime = System.currentTimeMillis()

            for (idString in rawIdStrings) {
                val coolingTime: Number = CooldownStore.getDialogueCooldown(idString)

                if (coolingTime.toLong() < currentTime) {
                    availableIds.add(idString.toInt())
                }
            }
            return availableIds
        }

        /**
         * Arguments are reversed, so higher priority sorts first.
         */
        private class PriorityComparator : Comparator<IniSceneText> {
            // 比较 dst.priority 和 src.priority，使 priority 更大的值排在前面
            override fun compare(src: IniSceneText, dst: IniSceneText): Int {
                return compareValues(dst.priority, src.priority)
            }
        }
    }
}
