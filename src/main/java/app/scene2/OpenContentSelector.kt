/*
 * Picks which opening content to show for one scene. The constructor groups each configured
 * open-content entry whose ID matches the scene ID by its priority group. nextOpenContent then
 * tries the primary, secondary and tertiary groups in that order and returns a weighted random
 * pick from the first group that yields one. A pick is refused while the global cooldown, the
 * group's cooldown for this scene's base group, or the entry's own order cooldown has not yet
 * ended. A successful pick is recorded in CooldownStore together with the entry's CD.
 */
package app.scene2

import android.os.SystemClock
import app.config.GameConfig
import app.scene.CooldownStore
import app.scene.ResManager
import app.scene.Utils
import app.util2.LogUtils
import com.wx.desktop.renderdesignconfig.ini.bean.IniOpenContent

/**
 * 开屏内容选择器
 */
class OpenContentSelector(videoElement: ContentVideo, sceneId: Int) {
    private val videoElement: ContentVideo
    /**
     * Holds entries keyed by priority group; a list exists only for groups that had at least one
     * matching entry, so a missing key means the group has nothing for this scene.
     */
    private val contentsByGroup: MutableMap<Int?, MutableList<IniOpenContent>?>
    /**
     * The base group of the scene config, passed with each group to the cooldown lookup and to
     * recordShow.
     */
    private val sceneLevel: Int

    init {
        contentsByGroup = mutableMapOf()
        this.videoElement = videoElement
        // The scene manager must already hold a scene config; a null one throws here.
        val scene = videoElement.sceneManager.sceneConfig!!
        sceneLevel = scene.baseGroup
        val section = ResManager.iniManager
            ?.getSection(IniOpenContent::class.java)
        // With no open-content section loaded, the map stays empty and every chooseContent call
        // returns null.
        if (section != null) {
            for (entry in section.entries) {
                val content = entry.value as IniOpenContent
                if (content.getID() == sceneId) {
                    if (!contentsByGroup.containsKey(content.getPriorityGroup())) {
                        contentsByGroup[content.getPriorityGroup()] = mutableListOf<IniOpenContent>()
                    }
                    contentsByGroup.get(content.getPriorityGroup())?.add(content)
                }
            }
        }
    }

    fun nextOpenContent(): ContentChoice? {
        val lookup = CooldownStore.times

        val now = SystemClock.elapsedRealtime()
        // The global cooldown is checked before any group, against the same elapsedRealtime clock
        // that the group and order checks use.
        if (lookup.globalEndTime > now) {
            return null
        }

        var chosen = chooseContent(GameConfig.getPrimaryGroup())
        if (chosen == null) {
            // The secondary and tertiary groups are only tried when the second resource set is
            // present; otherwise a miss in the primary group ends the search.
            if (!ResManager.hasSecondRes) {
                return null
            }
            chosen = chooseContent(GameConfig.getSecondaryGroup())
            if (chosen == null) {
                chosen = chooseContent(GameConfig.getTertiaryGroup())
                if (chosen == null) {
                    return null
                }
            }
        }

        return ContentChoice(chosen.getRes(), chosen.getChangeType(), chosen.getDialogueID())
    }

    private fun chooseContent(group: Int): IniOpenContent? {
        val store = CooldownStore.times
        val now = SystemClock.elapsedRealtime()

        val cdEnd = store.getContentEndTime(group, sceneLevel)
        LogUtils.logInfoTagged(GameConfig.logTag(), "getContentData cd = " + group + "," + (now - cdEnd))
        // This check and the per-entry check below both treat an end time equal to now as still
        // cooling down.
        if (cdEnd >= now) {
            return null
        }
        LogUtils.logInfoTagged(GameConfig.logTag(), "getContentData cd after : " + group)
        val groupItems = contentsByGroup.get(group)
        if (groupItems == null) {
            LogUtils.logDebugTagged(GameConfig.logTag(), "优先级组无数据:" + group)
            return null
        }

        var totalWeight = 0
        val eligible: MutableList<IniOpenContent> = mutableListOf()
        // Only entries whose own order cooldown has passed take part, and only their weights go
        // into the total.
        for (item in groupItems) {
            val orderCd =
                store.getOrderEndTime(item.getID(), item.getPriorityGroup(), item.getOrder())
            if (orderCd < now) {
                eligible.add(item)
                totalWeight += item.getWeight()
            }
        }

        // An empty eligible list, or weights that sum to zero or less, yields no pick.
        if (eligible.size <= 0 || totalWeight <= 0) {
            return null
        }

        // Weighted roulette, for example with eligible weights 3, 5 and 2 the total is 10. A pick
        // of 4 fails the first entry because 4 < 3 is false, drops to 1, and selects the second
        // entry because 1 < 5.
        var pick = Utils.randomInRange(0, totalWeight - 1)

        for (item in eligible) {
            if (pick < item.getWeight()) {
                LogUtils.logInfoTagged(GameConfig.logTag(),
                    "open screen content choose:"
                            + item.getID() + "," + item.getPriorityGroup() + "," + item.getOrder()
                )
                // The chosen entry's CD is multiplied by 1000 before it is passed on with the
                // scene level and the entry's ID, group and order.
                store.recordShow(
                    sceneLevel,
                    item.getID(),
                    item.getPriorityGroup(),
                    item.getOrder(),
                    item.getCD() * 1000
                )
                return item
            }
            pick -= item.getWeight()
        }

        return null
    }


    /**
     * Immutable result of a pick, holding the resource path, change type and dialogue ID copied
     * from the chosen entry.
     */
    class ContentChoice(path: String, changeType: Int, dialogueId: Int) {
        private val path: String
        private val changeType: Int
        private val dialogueId: Int

        init {
            this.path = path
            this.changeType = changeType
            this.dialogueId = dialogueId
        }

        fun getChangeType(): Int {
            return changeType
        }

        fun getDialogueId(): Int {
            return dialogueId
        }

        fun getPath(): String {
            return path
        }
    }
}
