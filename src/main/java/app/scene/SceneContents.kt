/*
 * Selects and loads up to six configured contents for one scene entry, gated by limit checks, play
 * checks and per-slot trigger times. With trigger ids, each TriggerHandler calls checkAllContents
 * when its condition is checked; without them, the check runs once at construction. Loaded
 * TimedScenes are cached by cooldown id until a contentEnd event removes them. Each such end
 * becomes a WALLPAPERCONTENT message, passed to the handlers and the remaining contents. release
 * drops the contentEnd listener and destroys whatever is loaded.
 */
package app.scene

import app.config.ActionKeys
import app.config.EventType
import app.event.Callback
import app.event.CallbackParam
import app.scene2.TimedScene
import app.scene3.SceneManager
import app.util2.LogUtils
import app.util2.TextUtils2
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneContent

/**
 * 场景图片管理类
 */
class SceneContents(
    private val sceneManager: SceneManager,
    private val iniSceneContent: IniSceneContent
) {

    /**
     * Makes release run once; a second call returns at once.
     */
    private var disposed = false

    private val contents: MutableList<TriggerHandler> = ArrayList()

    /**
     * 最后一次触发的时间
     */
    private val triggerTimes: MutableMap<Int, Long> = LinkedHashMap()

    /**
     * 缓存已经加载的Scene
     */
    private val loadedContents: MutableMap<String, TimedScene<*, *>> = LinkedHashMap()

    private var sKey = ""
    private var sceneOrder: Long = 0

    private val listener = Callback { param -> onContentReady(param) }

    init {
        sKey = Utils.makeIdPair(iniSceneContent.sceneID, iniSceneContent.order)
        sceneOrder = CooldownStore.getCDSceneOrder(sKey)
        if (!TextUtils2.isEmpty(iniSceneContent.triggerID)) {
            val sIDs = iniSceneContent.triggerID.split(",")
            for (sID in sIDs) {
                contents.add(TriggerHandler(
                    sceneManager, sID.toInt(), sKey,
                    object : ConditionCheck {
                        override fun check(tid: Int): Boolean {
                            // The condition always passes, since checkAllContents returns true
                            // after running the checks.
                            return checkAllContents()
                        }
                    }
                ))
            }
        } else {
            // 没有id,直接进行选用
            checkAllContents()
        }
        sceneManager.textureCache.addListener(ActionKeys.contentEnd, listener)
    }

    /**
     * 进行内容检查
     */
    private fun checkContent(testStr: String, order: Int): Boolean {
        if (TextUtils2.isEmpty(testStr)) {
            return false
        }
        // Needs at least three fields: field 0 goes to DataChecker.tryPlay, field 1 is the
        // resource id and field 2 the content id.
        val testArr = testStr.split(",")
        val resId = testArr[1].toInt()
        val contentId = testArr[2].toInt()
        if (!LimitChecker.canPlay(resId, contentId)) {
            return false
        }
        val cooldownId = Utils.joinThreeInts(iniSceneContent.sceneID, iniSceneContent.order, order)
        val now = System.currentTimeMillis()
        val lastTime = getLastTriggerTime(order)
        // A stored time later than now, as after the clock moved back, blocks the slot.
        if ((lastTime > now)) {
            return false
        }
        val tryPlayRet = DataChecker.tryPlay(testArr[0].toInt(), cooldownId)
        // A negative result fails without recording a time; 0 records the time but loads nothing;
        // 1 or more also records the cooldown and loads the scene.
        if (tryPlayRet < 0) {
            return false
        }
        setLastTriggerTime(order, now)
        if (tryPlayRet < 1) {
            return false
        }
        CooldownStore[cooldownId].record()
        if (loadedContents.containsKey(cooldownId)) {
            LogUtils.logInfo("场景内容选用判断成功，但内容已存在:$testStr====$order")
        } else {
            val resContent = ResManager.createScene(sceneManager, resId, contentId, cooldownId)
            if (resContent != null) {
                loadedContents[cooldownId] = resContent
            } else {
                LogUtils.logDebugTagged("SceneContent", "checkContent: WTF ERROR resContent of $cooldownId is null!!!!")
            }
        }
        // Also true when the scene was already loaded or could not be created.
        return true
    }

    private fun onContentReady(param: CallbackParam) {
        val resContent = param.data as TimedScene<*, *>
        // Runs for every contentEnd on the texture cache; removing by the scene's key changes
        // nothing if that key is not cached here.
        loadedContents.remove(resContent.key)
        val msg = TriggerMessage(EventType.WALLPAPERCONTENT)
        msg.param1 = resContent.config.type
        msg.param2 = resContent.config.actionId
        dispatchMessage(msg)
    }

    private fun getLastTriggerTime(order: Int): Long {
        if (triggerTimes.containsKey(order)) {
            return triggerTimes[order]!!
        }
        return 0
    }

    private fun setLastTriggerTime(order: Int, time: Long) {
        triggerTimes[order] = time
    }

    /**
     * 全部检查
     */
    fun checkAllContents(): Boolean {
        // All six slots are checked in order on every call; the results are ignored, and one call
        // can load several scenes.
        checkContent(iniSceneContent.content1, 1)
        checkContent(iniSceneContent.content2, 2)
        checkContent(iniSceneContent.content3, 3)
        checkContent(iniSceneContent.content4, 4)
        checkContent(iniSceneContent.content5, 5)
        checkContent(iniSceneContent.content6, 6)
        return true
    }

    fun dispatchMessage(msg: TriggerMessage) {
        for (tc in contents) {
            // Only the first handler that matches gets the message, while every loaded content
            // receives it.
            if (tc.matchesMessage(msg)) {
                break
            }
        }
        for ((_, value) in loadedContents) {
            value.onMessage(msg)
        }
    }

    /**
     * 销毁资源
     */
    fun release(instantly: Boolean = true) {
        if (disposed) return
        disposed = true
        // The listener is removed first, so contentEnd callbacks stop before the contents are
        // destroyed.
        sceneManager.textureCache.removeListener(ActionKeys.contentEnd, listener)
        loadedContents.forEach { (_, u) ->
            u.destroy(true)
        }
        loadedContents.clear()

        // 释放触发控制器
        for (tc in contents) {
            tc.cancelTimers()
        }
        contents.clear()
    }
}
