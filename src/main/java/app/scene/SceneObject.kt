/*
 * Represents one loaded scene, built from its IniScene config. Construction reads the scene state,
 * shows the color overlay from the manager's scene config, loads the contents marked with charge
 * status NONE and arms the exit condition. Contents are grouped by charge status in contentMap,
 * and dispatchMessage forwards trigger messages to the NONE group and to the group matching the
 * current status. Either exit condition only dispatches sceneExit through textureCache.
 * destroyAnimation fades the overlay out, after which destroy releases every content, removes the
 * listener and cancels the timer, and sceneDestroyed is dispatched with a SceneExit.
 */
package app.scene

import app.animation.BaseAnimator
import app.config.ActionKeys
import app.config.ChargeStatus
import app.config.SceneType
import app.event.Callback
import app.event.CallbackParam
import app.scene2.TimedScene
import app.scene3.SceneManager
import app.util2.LogUtils
import app.util2.TextUtils2
import app.wallpaper.scene.EmptyAnimatorListener
import com.wx.desktop.renderdesignconfig.ini.bean.IniScene
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneContent

/**
 * 场景对象
 */
open class SceneObject(
    val sceneManager: SceneManager, val iniScene: IniScene, val isOverlay: Boolean=false
) {
    /**
     * LinkedHashMap keeps groups in the order they were first added, which is the order
     * dispatchMessage walks them.
     */
    var contentMap: MutableMap<ChargeStatus, ArrayList<SceneContents>> = LinkedHashMap()
        private set

    /**
     * 动画退出监听
     */
    private var sceneListener: Callback = Callback { param ->
        val timedScene = param.data as TimedScene<*, *>
        //动画退出，触发动画结束条件，通知场景管理器关闭场景
        if (exitType == 1 && timedScene.config.actionId == exitParam2 && timedScene.config.type == exitParam1) {
            // Fires only for exit type 1 when the ended content's type and actionId match the two
            // configured values; param.data is cast to TimedScene, so another payload type on
            // contentEnd throws ClassCastException.
            sceneManager.textureCache.dispatch(
                CallbackParam(
                    ActionKeys.sceneExit,
                    this
                )
            )
        }
    }


    /**
     * Set from iniScene.sceneType in init and read-only from outside.
     */
    var state = SceneType.NONE
        private set

    /**
     * 当前充电状态，用于消息分发
     */
    var status = ChargeStatus.NONE


    /**
     * Checked by both paths of destroyAnimation so sceneDestroyed is dispatched only once.
     */
    var isDestroyed: Boolean = false
        private set
    var isDestroyAnimating = false
        private set
    private var startTime: Long = 0

    /**
     * 颜色覆盖层
     */
    private var animator: SceneOverlay? = null
    /**
     * 0 means no exit condition, 1 waits for a matching content end, 2 waits for a timer.
     */
    var exitType = 0
        private set
    private var exitParam1 = 0
    private var exitParam2 = 0
    /**
     * Stays 0 when no timer was scheduled; destroy passes it to cancel in every case.
     */
    private var timerId: Long = 0

    init {
        LogUtils.logInfo("加载场景==" + iniScene.sceneID)

        //状态信息 查找
        state = SceneType.fromValue(iniScene.sceneType)
        //场景开始时间
        startTime = System.currentTimeMillis()

        //颜色覆盖层信息 第一次

        val config = sceneManager.sceneConfig
        // When the scene config or its overlay is null, destroyAnimation skips the fade and
        // destroys at once.
        animator = config?.colorOverlay
        animator?.show()
        // 初次填充资源，部分状态为none，表示都显示
        addInitialContents()


        // 退出条件
        if (!TextUtils2.isEmpty(iniScene.exitCondition)) {
            val strCondition = iniScene.exitCondition
            // "1,3,12" exits when a content of type 3 with actionId 12 ends; "2,5000" schedules
            // the exit after 5000 timer units.
            val params = strCondition.split(",")
            //触发 条件类型
            exitType = params[0].toInt()
            if (exitType == 1) {
                exitParam1 = params[1].toInt()
                exitParam2 = params[2].toInt()
                // 向 textureCache 注册回调
                sceneManager.textureCache.addListener(ActionKeys.contentEnd, sceneListener)
            } else if (exitType == 2) {
                timerId = sceneManager.timerManager.schedule(params[1].toLong(), false)
                {
                    sceneManager.textureCache.dispatch(
                        CallbackParam(
                            ActionKeys.sceneExit,
                            this
                        )
                    )
                }
            }
        }
    }

    /**
     * 根据iniSceneContent的配置初始化场景内容的 SceneContent
     */
    fun addContents(status: ChargeStatus) {
        //根据ID 获取数据
        val  iniUtil =ResManager.iniManager
        if (iniUtil == null) {
            LogUtils.logDebugTagged("SceneObject","addSceneContent: WTF ERROR ResManager.mIniUtil == null ")
            return
        }
        // Entries are appended without checking for existing ones, so a second call for the same
        // status adds each matching content again.
        val map = iniUtil.getSection(IniSceneContent::class.java)
        if (map == null) {
            LogUtils.logDebugTagged("SceneObject","addSceneContent: WTF ERROR getDataMap of IniSceneContent is null ")
            return
        }
        var find =false;
        for ((_, value) in map) {
            val content = value as IniSceneContent
            //找到匹配的场景ID信息，且状态匹配
            if (content.sceneID == iniScene.sceneID && status == ChargeStatus.fromValue(content.chargeStatus)) {
                if (!contentMap.containsKey(status)) {
                    contentMap[status] = ArrayList<SceneContents>()
                }
                val sceneContents: ArrayList<SceneContents>? = contentMap[status]
                sceneContents?.add(SceneContents(sceneManager, content))
                find =true
            }

        }
        // 没有找到该充电状态下的配置
        if (!find){
            LogUtils.logInfo("s当前场景没有找到可显示的内容:"+ iniScene.sceneID)
        }
    }

    /**
     * 消息顺序分发
     */
    fun dispatchMessage(msg: TriggerMessage) {
        for ((key, value) in contentMap) {
            // none 全部分发，非none 与当前状态一致才分发
            if (key == ChargeStatus.NONE || key == status) {
                // Groups for other charge statuses receive nothing until status changes to theirs.
                for (scene in value) {
                    scene.dispatchMessage(msg)
                }
            }
        }
    }

    /**
     * 退出场景，全部释放资源，取消所有监听
     */
    open fun destroy(exit: Boolean = false)
    {
        LogUtils.logInfo("场景销毁：" + iniScene.sceneID)
        // Set before releasing, so a fade callback that ends later sees the scene as destroyed and
        // does nothing.
        isDestroyed = true
        isDestroyAnimating = false
        sceneManager.textureCache.removeListener(ActionKeys.contentEnd, sceneListener)
        sceneManager.timerManager.cancel(timerId)
        for (scenes in contentMap.values) {
            for (scene in scenes) {
                scene.release(exit)
            }
        }

        // Emptied so later messages reach no released content.
        contentMap.clear()
    }

    /**
     * 播放渐暗动画，结束后销毁场景并通知场景已退出
     */
    fun destroyAnimation(exit: Boolean = false) {
        // Ignores repeat calls during a fade; destroy sets the flag back to false.
        if (isDestroyAnimating) {
            return
        }
        val config = sceneManager.sceneConfig
        config?.setTimestamp(System.currentTimeMillis())
        isDestroyAnimating = true
        // The immediate path still checks isDestroyed, so a scene already destroyed directly sends
        // no second sceneDestroyed.
        if (animator == null) {
            if (!isDestroyed) {
                destroy()
                sceneManager.textureCache.dispatch(
                    CallbackParam(
                        ActionKeys.sceneDestroyed,
                        SceneExit(iniScene, exit)
                    )
                )
            }
            return
        }

        animator?.hide(object :
            EmptyAnimatorListener() {
            override  fun onAnimationEnd(animator: BaseAnimator) {
                // Covers destroy being called directly while the fade was still running.
                if (this@SceneObject.isDestroyed) {
                    LogUtils.logInfoTagged("SceneObject","场景已销毁，渐暗动画回调才结束，不再处理")
                } else {
                    destroy()

                    sceneManager.textureCache.dispatch(
                        CallbackParam(
                            ActionKeys.sceneDestroyed,
                            SceneExit(iniScene, exit)
                        )
                    )
                }
            }
        })
    }

    /**
     * Runs from init, so an override runs before the subclass's own initializers.
     */
    open fun addInitialContents() {
        addContents(ChargeStatus.NONE)
    }


    /**
     * Only forced can be read from outside; scene is private.
     */
    class SceneExit(private var scene: IniScene, val forced: Boolean)


}
