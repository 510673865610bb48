package app.scene

import android.os.SystemClock
import app.config.GameConfig
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

/**
 * Play counts and cooldown end times of the render-design scene, kept for the life of the process.
 * Counts and end times are keyed by the id text the callers build (scene id, "scene&order", ...).
 */
object CooldownStore {

    /**
     * How often one key has played: in all, today, since the role's scenes were last rebuilt, and
     * since the wallpaper started.
     */
    class PlayCounts {
        var totalCount = 0
        var dayCount = 0
        var sceneCount = 0
        var playCount = 0
        private var day = today()

        fun record() {
            val now = today()
            if (now != day) {
                day = now
                dayCount = 0
            }
            totalCount++
            dayCount++
            sceneCount++
            playCount++
        }
    }

    /** Open-content cooldowns, on the elapsedRealtime clock. */
    class OpenContentTimes {
        /** Blocks every group while in the future. */
        var globalEndTime = 0L
        private val contentEnds = ConcurrentHashMap<String, Long>()
        private val orderEnds = ConcurrentHashMap<String, Long>()

        fun getContentEndTime(group: Int, level: Int): Long = contentEnds["$group&$level"] ?: 0L

        fun getOrderEndTime(id: Int, group: Int, order: Int): Long = orderEnds["$id&$group&$order"] ?: 0L

        /** An open content was shown: its group at this level and the item itself cool down for cdMs. */
        fun recordShow(level: Int, id: Int, group: Int, order: Int, cdMs: Int) {
            val end = SystemClock.elapsedRealtime() + cdMs
            contentEnds["$group&$level"] = end
            orderEnds["$id&$group&$order"] = end
        }
    }

    private val counts = ConcurrentHashMap<String, PlayCounts>()
    /** End times on the currentTimeMillis clock. */
    private val cooldowns = ConcurrentHashMap<String, Long>()
    /** End times on the elapsedRealtime clock. */
    private val groupCooldowns = ConcurrentHashMap<String, Long>()
    private val sceneOrderTimes = ConcurrentHashMap<String, Long>()

    var times = OpenContentTimes()
        private set

    /** The first scene of a wallpaper starts from zero; later scenes keep the counts. */
    fun init(isFirstScene: Boolean) {
        if (isFirstScene) {
            counts.clear()
            cooldowns.clear()
            groupCooldowns.clear()
            sceneOrderTimes.clear()
            times = OpenContentTimes()
        }
    }

    /** The scenes were rebuilt (role change): scene counts start again. */
    fun reset() {
        for (c in counts.values) c.sceneCount = 0
    }

    operator fun get(key: String): PlayCounts = counts.getOrPut(key) { PlayCounts() }

    fun getPlayCounts(key: String): PlayCounts = get(key)

    fun getDialogueCooldown(key: String): Long = cooldowns[key] ?: 0L

    fun setCooldown(key: String, endTime: Long) {
        cooldowns[key] = endTime
    }

    /** End of an open-scene group's cooldown, on the currentTimeMillis clock. */
    fun getCooldownEnd(group: Int): Long = cooldowns["group&$group"] ?: 0L

    fun getGroupCooldown(cdGroupId: Int): Long = groupCooldowns["cd&$cdGroupId"] ?: 0L

    fun getGroupDialogueCooldown(groupId: Int, dialogueId: Int): Long =
        groupCooldowns["$groupId&$dialogueId"] ?: 0L

    /** A dialogue of the group was chosen: its cooldown group and the pair wait one dialogue interval. */
    fun setGroupCooldown(groupId: Int, cdGroupId: Int, dialogueId: Int) {
        val end = SystemClock.elapsedRealtime() + GameConfig.dialogueInterval()
        groupCooldowns["cd&$cdGroupId"] = end
        groupCooldowns["$groupId&$dialogueId"] = end
    }

    fun getSceneOrderTime(key: String): Long = sceneOrderTimes[key] ?: 0L

    fun setSceneOrderTime(key: String, time: Long) {
        sceneOrderTimes[key] = time
    }

    fun getCDSceneOrder(key: String): Long = getSceneOrderTime(key)

    private fun today(): Int {
        val calendar = Calendar.getInstance()
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
    }
}
