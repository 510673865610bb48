/*
 * Decides when one configured trigger fires and passes the final decision to the ConditionCheck
 * callback. The trigger row is loaded once at construction, and its type selects a path. NONE
 * fires at once. CONTENTTIME uses a timer of param1 seconds scheduled with false, and RELATIVETIME
 * one scheduled with true. Other types go through the event path, matchesMessage or onContentNum.
 * Every path ends in tryTrigger. When a saveKey is given, it applies the stored last-play time and
 * play-count quota, then a percent roll.
 */
package app.scene

import app.scene3.SceneManager
import app.util2.LogUtils
import app.config.EventType
import app.config.PhoneEventType
import com.wx.desktop.renderdesignconfig.ini.bean.IniTrigger

class TriggerHandler(
    private val sceneManager: SceneManager,
    triggerId: Int,
    private var saveKey: String?,
    private val callback: ConditionCheck
) {
    private var lastPlayTime = 0L
    private var sceneKey: CooldownStore.PlayCounts? = null

    private var pendingTask = 0L
    private var relativeTask = 0L
    private var contentTimeTask = 0L

    private var triggerType = EventType.NONE
    private var trigger: IniTrigger? = null

    init {
        // 读取配置后初始化并安排定时器
        trigger = ResManager.iniManager?.getById(triggerId, IniTrigger::class.java)
        // A missing row leaves trigger null. The handler then schedules nothing, and both event
        // entry points return false because trigger?.type is null.
        if (trigger == null) {
            LogUtils.logDebug("IniTrigger not found=$triggerId")
        } else {
            triggerType = EventType.fromValue(trigger!!.type)
            loadState()
        }
    }

    private fun scheduleByType() {

        when (triggerType) {
            EventType.NONE -> {
                // Because loadState runs from init, a NONE trigger fires while the handler is
                // being built.
                tryTrigger()
            }

            EventType.CONTENTTIME -> {
                scheduleContentTime()
            }

            EventType.RELATIVETIME -> {
                relativeTask = sceneManager.timerManager.schedule(trigger!!.param1 * 1000L, true) {
                    tryTrigger()
                }
            }

            EventType.FIXEDTIME -> {
                trigger!!.param1
                val firstTime = Utils.startOfDayMillis() % trigger!!.param1
            }

            else -> {}
        }
    }

    private fun tryTrigger(): Boolean {
        if (saveKey != null) {
            // 检查相关时间和互动次数
            val time = System.currentTimeMillis()
            // A stored last-play time later than now blocks firing.
            if (time < lastPlayTime) return false
            // sceneKey is loaded whenever saveKey is non-null, so the !! here holds.
            if (!DataChecker.checkQuota(
                    sceneKey!!,
                    trigger!!.totalNum,
                    trigger!!.dayNum,
                    trigger!!.sceneNum,
                    trigger!!.playNum
                )
            ) return false
            // The time is stored before the percent roll and callback, so an attempt that passes
            // the quota is recorded even if the roll or callback then rejects it.
            lastPlayTime = time
            CooldownStore.setSceneOrderTime(saveKey!!, time)
        }
        val roll = Utils.randomInRange(0, 100)
        if (roll > trigger!!.percent) return false
        return callback.check(trigger!!.id)
    }

    // 读取保存的冷却时间和次数后，按触发类型安排定时器
    private fun loadState() {
        // Cancel existing timers before reloading
        cancelTimers()
        // Without a saveKey, lastPlayTime and sceneKey stay unset and tryTrigger skips the time
        // and quota checks.
        saveKey?.let {
            lastPlayTime = CooldownStore.getSceneOrderTime(it).toLong()
            sceneKey = CooldownStore.getPlayCounts(it)
        }
        scheduleByType()
    }

    // 对外提供的事件回调
    fun matchesMessage(msg: TriggerMessage): Boolean {
        if (msg.type.value != trigger?.type) return false

        when (msg.type) {
            EventType.PHONEEVENT -> {
                if (trigger == null || trigger!!.param1 != msg.phoneEventType.value) return false
                // A back-to-desktop event matches only when param2 carries the enter-app value.
                if (msg.phoneEventType == PhoneEventType.BACKDESKTOP && msg.param2 != PhoneEventType.ENTERAPP.value) return false
            }

            EventType.WALLPAPERCONTENT -> {
                if (trigger == null || trigger!!.param1 != msg.param1) return false
                if (trigger == null || trigger!!.param2 != msg.param2) return false
            }

            EventType.SCENEEOUT -> {
                // A param1 of -1 matches any ended scene; otherwise it must equal sceneEndId.
                if (trigger == null || trigger!!.param1 != -1 && trigger!!.param1 != msg.sceneEndId) return false
            }

            else -> {}
        }

        return tryTrigger()
    }

    fun onContentNum(count: Int): Boolean {
        if (trigger?.type != EventType.CONTENTNUM.value) return false
        // Once count reaches param1, every call attempts to fire, subject to tryTrigger's checks.
        if (count >= trigger!!.param1) {
            return tryTrigger()
        }
        return false
    }

    fun cancelTimers() {
        sceneManager.timerManager.cancel(pendingTask)
        sceneManager.timerManager.cancel(relativeTask)
        sceneManager.timerManager.cancel(contentTimeTask)
    }

    fun scheduleContentTime() {
        if (triggerType != EventType.CONTENTTIME) return
        // Cancelling first means each call restarts the full param1-second countdown.
        sceneManager.timerManager.cancel(contentTimeTask)
        contentTimeTask = sceneManager.timerManager.schedule(trigger!!.param1 * 1000L, false) {
            tryTrigger()
        }
    }
}
