/*
 * Runs a wallpaper's scene cycle. It loads the scene table for the current role, picks the next
 * scene from battery state, incoming events and a weighted random choice, and builds the live
 * scene object. Outside events enter through onTrigger or receiveEvent and reach handleEvent. That
 * method either acts directly, for role changes and resource updates, or passes trigger messages
 * to handleTriggerMessage. Switching has two phases: a handler sets nextScene and calls destroy on
 * the current scene object, and the load happens later in onExitAnimationEnd, when the texture
 * cache fires its sceneDestroyed action. Setup waits for ResManager to report ready, and surface
 * callbacks are forwarded to the controller's element manager.
 */
package app.scene

import android.content.Context
import android.os.PowerManager
import android.view.SurfaceHolder
import app.battery.BatteryHelper
import app.event.Callback
import app.event.CallbackParam
import app.config.ActionKeys
import app.config.EventConstants
import app.config.EventType
import app.config.GameConfig
import app.config.PhoneEventType
import app.config.SceneType
import app.event.EventPacket
import card.AppExecutors
import app.render.element.RectElement2
import app.scene3.SceneManager
import app.util2.AppContextHolder
import app.util2.LogUtils
import app.util2.SpUtils
import com.wx.desktop.renderdesignconfig.WallpaperReceiver
import com.wx.desktop.renderdesignconfig.ini.bean.IniScene
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneChangeColor
import com.wx.desktop.renderdesignconfig.model.ConfigInfo
import com.wx.desktop.renderdesignconfig.model.UserData
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * isFirstScene selects the startup path in initScene. videoKey must split into exactly two
 * comma-separated parts, or changeRole stops before any scenes are built; a null key ends up there
 * too, because loadVideoInfo catches the resulting exception.
 */
class Scene(
    val context: Context,
    val isFirstScene: Boolean,
    configInfo: ConfigInfo,
    private val videoKey: String?
) {
    /**
     * Becomes true only at the end of initScene. Until then handleEvent drops every event rather
     * than queueing it.
     */
    var isInitialized: Boolean = false
        private set
    var isDestroyed: Boolean = false
        private set
    /**
     * Set in chooseNextScene only when the base branch is taken, so it is true only after a
     * screen-on choice that lands on the base scene. loadNextScene clears it once a BASE scene
     * object is built.
     */
    var needsBaseRefresh: Boolean = false
        private set
    /**
     * Mirrors !visible from onVisibilityChanged. While it is true, handleEvent forwards only
     * screen-on and back-to-desktop system events.
     */
    var isPaused: Boolean = false
        private set
    /**
     * Created on the first changeRole that passes the key check and kept afterwards. Its content
     * key stays in resourceKeys for every later clearScenes.
     */
    var colorOverlay: SceneOverlay? = null
        private set
    var roleId: Int = 0
        private set
    /**
     * True while changeRole rebuilds the scene table. handleEvent and onExitAnimationEnd do
     * nothing while it is set.
     */
    private var changing: Boolean = false
    /**
     * The pending choice. loadNextScene consumes it and sets it back to null, and handlers fill it
     * before destroying the current scene object.
     */
    private var nextScene: SceneChecker? = null
    private var currentScene: SceneChecker? = null
    /**
     * The live scene. It is null before the first load and after clearScenes, and its state drives
     * most branches in the trigger handlers.
     */
    private var currentSceneObject: SceneObject? = null
    /**
     * The base choice from chooseBaseScene. It is the normal-battery result of chooseNextScene and
     * the last fallback in loadNextScene.
     */
    private var baseScene: SceneChecker? = null
    var baseGroup: Int = 0
        private set
    /**
     * Set by CHARGESTART and handed to the next ChargeScene built, then cleared, so only the
     * charge scene built right after that event sees true.
     */
    private var chargeStarted: Boolean = false
    /**
     * When nonzero during initScene of the first scene, startup previews this scene id instead of
     * making a normal choice.
     */
    private var pendingSceneId: Int = 0
    private var timestamp: Long = 0
    private var whiteOverlay: RectElement2? = null
    /**
     * Set when an APPLOOKSCENE lookup succeeds. The next back-to-desktop event clears it and skips
     * re-choosing, so the preview is not replaced straight away.
     */
    private var previewing: Boolean = false
    /**
     * The id of the last big act started. chooseScene drops it from the candidates when more than
     * one BIGACT scene qualifies, so two big acts in a row differ whenever an alternative exists.
     */
    private var bigActSceneId: Int = 0
    /**
     * The group from newRoleImage. Screen-on applies it through chooseBaseScene and then resets it
     * to 0; changeRole and backDesktopChooseScene also reset it.
     */
    private var pendingGroup: Int = 0

    /**
     * Registered under ActionKeys.triggerMsg. The payload is cast to TriggerMessage, so any other
     * payload type throws ClassCastException.
     */
    private val triggerCallback: Callback = Callback { param: CallbackParam ->
        handleTriggerMessage(param.data as TriggerMessage)
    }
    /**
     * Registered under ActionKeys.sceneExit. It only starts the object's destroy animation;
     * loading the next scene is left to exitCallback.
     */
    private val sceneObjectCallback: Callback = Callback { param: CallbackParam ->
        destroySceneObject(param.data as SceneObject)
    }
    /**
     * Registered under ActionKeys.sceneDestroyed. This is the point where a switch started by
     * destroy() completes, through onExitAnimationEnd.
     */
    private val exitCallback: Callback = Callback { param: CallbackParam ->
        onExitAnimationEnd(param.data as SceneObject.SceneExit)
    }

    /**
     * Owns rendering, timers and the texture cache. It gets a reference back to this Scene through
     * sceneConfig in init.
     */
    var sceneController: SceneManager
        private set
    private val wallpaperReceiver: WallpaperReceiver
    /**
     * Rebuilt by every changeRole. It holds only scenes whose roleID equals roleId, grouped by
     * type in the order the ini section yields them.
     */
    private val sceneMap = LinkedHashMap<SceneType, ArrayList<SceneChecker>>()
    /**
     * A scratch list reused by every chooseScene call. Its contents are valid only until the next
     * call.
     */
    private val chooseList = ArrayList<SceneChecker>()
    /**
     * Keys of the overlay elements, passed to removeUnusedElements in clearScenes.
     */
    private val resourceKeys = HashSet<String>()
    private val stateMutex = Mutex()

    companion object {
        // Set while a resource update for the current role is in progress
        @JvmField
        var resourceUpdating: Boolean = false
    }

    init {
        // UserData.getRoleID is read just below and in the IO coroutine, so the app context and
        // user data have to be set up first.
        AppContextHolder.setAppContext(context)
        UserData.init(configInfo.userInfo)
        roleId = UserData.getRoleID()
        CooldownStore.init(isFirstScene)
        // Unregistered in onDestroy.
        wallpaperReceiver = WallpaperReceiver.register(context, this)
        sceneController = SceneManager(context, GameConfig.designWidth(), GameConfig.designHeight())
        sceneController.sceneConfig = this

        // Resource loading runs on IO alongside the main-thread block below. The synchronized
        // check there decides which side starts scene setup.
        GlobalScope.launch(Dispatchers.IO) {
            ResManager.init(context, UserData.getRoleID())
        }
        GlobalScope.launch(Dispatchers.Main) {
            // The listeners are registered before any scene loads, so exit and destroy events from
            // the first scene object reach their handlers.
            sceneController.textureCache.addListener(ActionKeys.triggerMsg, triggerCallback)
            sceneController.textureCache.addListener(ActionKeys.sceneExit, sceneObjectCallback)
            sceneController.textureCache.addListener(ActionKeys.sceneDestroyed, exitCallback)
            // Resources are loaded on IO in parallel. The read of ready and the registration are
            // one step under the ResManager lock, against init's listener check, so the setup runs
            // once, here or from the listener, whichever side ends first.
            synchronized(ResManager) {
                val isLoadFinish = ResManager.ready
                LogUtils.logTagged("Scene", "init mainThread changeRole isLoadFinish : $isLoadFinish")
                if (isLoadFinish) {
                    // Passing 0 keeps the roleId read from UserData. changeRole has to build
                    // sceneMap before initScene picks from it.
                    changeRole(0, null)
                    initScene()
                } else {
                    ResManager.setLoadFinishListener {
                        // The listener may run on the loading thread, so setup is posted back to
                        // the main handler.
                        AppExecutors.mainHandler.post {
                            LogUtils.logTagged("Scene", "init mainThread changeRole ***********")
                            changeRole(0, null)
                            initScene()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets nextScene from the battery state, in this order: newly started charging, then normal
     * battery, then low power. "Newly" means the device is charging while BatteryHelper.charging
     * is still false. When both are true the charge branch is skipped and the battery level alone
     * decides.
     */
    private fun chooseNextScene(needRefreshBase: Boolean) {
        val info = BatteryHelper.getInstance().fetchBatteryInfo(context)

        val isNewCharging = info.isCharging && !BatteryHelper.charging

        LogUtils.logInfoTagged("Scene", "chooseNextScene判断是否充电" + ":" + isNewCharging)

        val result: SceneChecker?
        if (isNewCharging) {
            LogUtils.logInfoTagged("Scene", "choosenextscene 进入充电场景")
            result = chooseScene(SceneType.CHARGE, 0)
        } else if (!info.isLowPower) {
            // needRefreshBase is true only from the screen-on path, so needsBaseRefresh records a
            // screen-on return to the base scene.
            needsBaseRefresh = needRefreshBase
            LogUtils.logInfoTagged("Scene", "choosenextscene 进入基础场景")
            result = baseScene
        } else {
            LogUtils.logInfoTagged("Scene", "choosenextscene 进入低电量场景")
            result = chooseScene(SceneType.LOWPOWER, 0)
        }

        // The result may be null when no charge or low-power scene qualifies or when baseScene is
        // unset. loadNextScene then falls back to choosing again or to baseScene.
        nextScene = result
    }

    /**
     * Picks one checker of sceneType that accepts group, with chances proportional to
     * iniScene.weight. It returns null when nothing qualifies or the weights add up to zero or
     * less.
     */
    private fun chooseScene(sceneType: SceneType, group: Int): SceneChecker? {
        chooseList.clear()
        val sceneList = sceneMap[sceneType]
        var totalWeight = 0

        sceneList?.forEach { checker ->
            if (checker.canAcceptGroup(group)) {
                LogUtils.logTagged("Scene", "chooseScene add=${checker.iniScene.sceneID},$group")
                chooseList.add(checker)
                totalWeight += checker.iniScene.weight
            }
        }

        // The exclusion needs at least two candidates, so a role with a single big act can still
        // repeat it. Only the first entry with a matching id is removed.
        if (sceneType == SceneType.BIGACT && chooseList.size > 1) {
            for (i in chooseList.indices) {
                if (chooseList[i].iniScene.sceneID == bigActSceneId) {
                    totalWeight -= chooseList[i].iniScene.weight
                    chooseList.removeAt(i)
                    break
                }
            }
        }

        LogUtils.logTagged("Scene", "chooseTmpList.size=${chooseList.size},weight=$totalWeight")

        // On an empty result every checker of the type logs its state, which shows why none
        // accepted the group.
        if (chooseList.size <= 0 || totalWeight <= 0) {
            LogUtils.logDebugTagged("Scene", "场景选择为空====$sceneType")
            LogUtils.logDebugTagged("Scene", "打印具体场景信息:")
            sceneMap[sceneType]?.forEach { it.logState() }
            return null
        }

        // Weighted random pick
        val randomWeight = Utils.randomInRange(0, totalWeight - 1)
        var selectedScene = chooseList[0]
        LogUtils.logTagged("Scene", "场景选择:$sceneType==${selectedScene.iniScene.sceneID}")

        var weightSum = 0
        // A cumulative walk. With weights 2, 3, 5 and randomWeight 4, the first test 4 < 2 fails
        // and the sum becomes 2, then 4 < 5 selects the second scene.
        for (i in chooseList.indices) {
            if (randomWeight < chooseList[i].iniScene.weight + weightSum) {
                selectedScene = chooseList[i]
                LogUtils.logInfoTagged("Scene", "场景选择:$sceneType==${selectedScene.iniScene.sceneID}")
                return selectedScene
            }
            weightSum += chooseList[i].iniScene.weight
        }

        // Reached only when no cumulative bound exceeds randomWeight. In that case the first
        // candidate is returned.
        return selectedScene
    }

    /**
     * Returns true only when videoKey splits into exactly two parts, which become the controller's
     * cipher keys. For example, "a,b" gives true while "a,b,c" blanks the keys and gives false. A
     * null videoKey throws at the !! and the Throwable branch returns false.
     */
    private fun loadVideoInfo(): Boolean {
        LogUtils.logInfoTagged("Scene", "loadVideoInfo")
        return try {
            var hasKeys = false
            val keys = videoKey!!.split(",")
            if (keys.size == 2) {
                sceneController.setCipherKeys(keys[0], keys[1])
                hasKeys = true
            } else {
                LogUtils.logTagged("Scene", "loadVideoInfo: INVALID KEY FORMAT")
                sceneController.setCipherKeys("", "")
            }
            hasKeys
        } catch (e: FileNotFoundException) {
            sceneController.setCipherKeys("", "")
            false
        } catch (e: Throwable) {
            LogUtils.logError("Scene", "loadVideoInfo", e)
            false
        }
    }

    /**
     * Routes one packet by key. Because of the gate below, role-change and resource events that
     * arrive during a role change or before initialization are lost, not deferred.
     */
    private fun handleEvent(event: EventPacket) {
        if (changing || !isInitialized) {
            LogUtils.logDebugTagged("Scene", "scene onEventThread isChanging:$changing ,!isInit : ${!isInitialized}")
            return
        }

        when (event.key) {
            EventConstants.SYSTEM_EVENT -> {
                val msg = event.payload as TriggerMessage
                if (isPaused) {
                    when (msg.phoneEventType) {
                        PhoneEventType.SCREENON, PhoneEventType.BACKDESKTOP -> {
                            // 亮屏和回到桌面消息需要继续处理
                        }
                        else -> {
                            LogUtils.logInfoTagged("Scene", "暂停时，消息没有处理:${msg.phoneEventType}")
                            return
                        }
                    }
                }
                handleTriggerMessage(msg)
            }

            "wallpaperChangeRole" -> {
                // event.data must parse as an integer; a NumberFormatException is not caught here.
                // A value of 0 means keep the current role, and only positive ids start a reload.
                var newRole = Integer.parseInt(event.data)
                if (newRole == 0) {
                    newRole = roleId
                }
                SpUtils.init(context)
                UserData.refresh()
                UserData.setRoleID(newRole)
                LogUtils.logTagged("Scene", "onEventThread 切换角色 移除每日切换状态:${event.data} , roleID : $roleId ,roleIdNew : $newRole")

                if (newRole > 0) {
                    changeRoleBySpId(newRole)
                }
            }

            "updateresstart" -> {
                // The data starts with the role id being updated. Updates for any other role are
                // ignored.
                val parts = event.data.split(",")
                val resRoleId = Integer.parseInt(parts[0])
                val currentRoleId = UserData.getRoleID()
                LogUtils.logInfoTagged("Scene", "资源更新开始:$resRoleId==$currentRoleId")

                if (resRoleId != currentRoleId) return

                resourceUpdating = true
                // If timerManager is null, no timer is scheduled and only updateresfinish clears
                // the flag.
                sceneController.timerManager?.schedule(2000, false) {
                    resetResourceUpdating()
                }
            }

            "updateresfinish" -> {
                val parts = event.data.split(",")
                val resRoleId = Integer.parseInt(parts[0])
                val currentRoleId = UserData.getRoleID()
                var log = "资源更新完成:$parts,$resRoleId==$currentRoleId"
                LogUtils.logTagged("Scene", log)

                if (resRoleId != currentRoleId) return

                resourceUpdating = false
                // The data needs a second field. Types 1 and 3 reload resources and rebuild the
                // role; type 2 only refreshes directories. Any other value just clears the flag.
                val updateType = Integer.parseInt(parts[1])

                when (updateType) {
                    1, 3 -> {
                        // The listener is set before loading starts on the executor, so completion
                        // cannot fire before a listener exists.
                        ResManager.setLoadFinishListener {
                            AppExecutors.mainHandler.post {
                                log = "资源更新完成 mainThread changeRole ***********"
                                LogUtils.logTagged("Scene", log)
                                changeRole(0, null)
                                chooseNextScene(false)
                                loadNextScene()
                            }
                        }
                        AppExecutors.executor.execute {
                            ResManager.init(context, resRoleId)
                        }
                    }
                    2 -> {
                        ResManager.updateDirs(context, resRoleId)
                        // When currentSceneObject is null the comparison is false, so this branch
                        // reloads only when an object exists and is already destroyed.
                        if (currentSceneObject?.isDestroyed == true) {
                            log = "update finish,scene is empty, refresh scene"
                            LogUtils.logInfoTagged("Scene", log)
                            chooseNextScene(false)
                            loadNextScene()
                        }
                    }
                }
            }

            "send_msg_to_bi_zhi" -> {
                // The result code of triggerBigAct is not used on this path.
                triggerBigAct()
            }

            "appRequestWallpapreScene" -> {
                // The data is a scene id. It is wrapped as an APPLOOKSCENE preview and handled
                // like any trigger.
                val sceneId = Integer.parseInt(event.data)
                LogUtils.logInfoTagged("Scene", "小窝通知挂机表演场景:$sceneId")
                val msg = TriggerMessage(EventType.APPLOOKSCENE)
                msg.sceneEndId = sceneId
                handleTriggerMessage(msg)
            }

            "set_data_properties_from_server" -> {
                UserData.RefreshLimitData(event.data)
            }

            "newRoleImage" -> {
                // Needs at least three integer fields: the first two go to UserData.addDlcs and
                // the third becomes pendingGroup. Choosing the base scene here changes only
                // baseScene; the visible scene changes when something next loads.
                val parts = event.data.split(",")
                LogUtils.logDebugTagged("TAG", "newRoleImage:$parts")
                if (parts.size < 3) {
                    LogUtils.logDebugTagged("Scene", "newRoleImage param error:${event.data}")
                    return
                }
                UserData.addDlcs(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]))
                pendingGroup = Integer.parseInt(parts[2])
                chooseBaseScene(pendingGroup)
            }
        }
    }

    private fun resetResourceUpdating() {
        resourceUpdating = false
    }

    private fun destroySceneObject(sceneObject: SceneObject) {
        sceneObject.destroyAnimation(true)
    }

    /**
     * A forced exit discards any pending nextScene and chooses again from the battery state.
     * Otherwise the pending choice is loaded. During a role change or a resource update nothing
     * loads here, and the wallpaper stays without a scene object until another path calls
     * loadNextScene.
     */
    private fun onExitAnimationEnd(exit: SceneObject.SceneExit) {
        LogUtils.logInfoTagged("Scene", "场景销毁 sceneExitAnimationEnd：")
        if (!changing && !resourceUpdating) {
            if (exit.forced) {
                chooseNextScene(false)
            }
            loadNextScene()
        }
    }

    /**
     * baseScene is chosen first, so every later fallback has something to use. The first scene
     * starts with either a pending preview or a battery-based choice; any other scene opens with a
     * FIRSTENTER scene.
     */
    private fun initScene() {
        chooseBaseScene(0)
        var log = "sceneInit start:$isFirstScene"
        LogUtils.logInfoTagged("Scene", log)

        if (isFirstScene) {
            if (pendingSceneId != 0) {
                val msg = TriggerMessage(EventType.APPLOOKSCENE)
                msg.sceneEndId = pendingSceneId
                handleTriggerMessage(msg)
                // The preview path returns early, so it has to mark initialization itself.
                isInitialized = true
                return
            }
            chooseNextScene(false)
        } else {
            nextScene = chooseScene(SceneType.FIRSTENTER, 0)
        }

        loadNextScene()
        isInitialized = true
        log = "sceneinit finish=="
        LogUtils.logInfoTagged("Scene", log)
    }

    /**
     * Special triggers take priority. Screen-on that no special case consumed restarts through the
     * base path: it destroys the current object so the exit callback reloads, or loads directly
     * when no object exists. Every other message goes to the current scene object.
     */
    private fun handleTriggerMessage(msg: TriggerMessage) {
        if (resourceUpdating) return
        if (handleSpecialTrigger(msg)) return

        if (msg.phoneEventType == PhoneEventType.SCREENON) {
            LogUtils.logInfoTagged("Scene", "亮屏时没有触发其他场景，加载基础场景")
            if (currentSceneObject != null) {
                // An object already animating its destroy is left alone, so destroy is not called
                // twice.
                if (currentSceneObject?.isDestroyAnimating == true) return
                currentSceneObject?.destroy()
            } else {
                loadNextScene()
            }
        } else {
            dispatchToSceneObject(msg)
        }
    }

    private fun dispatchToSceneObject(msg: TriggerMessage) {
        currentSceneObject?.dispatchMessage(msg)
    }

    /**
     * Returns true when it consumed the message. A phone event during a FIRSTENTER or BIGACT scene
     * is swallowed outright. Otherwise the result is true whenever nextScene is non-null at the
     * end, including a choice left from earlier, after the switch has been started.
     */
    private fun handleSpecialTrigger(msg: TriggerMessage): Boolean {
        when (msg.type) {
            EventType.PHONEEVENT -> {
                var log = "事件触发手机事件：${msg.phoneEventType}"
                LogUtils.logInfoTagged("Scene", log)
                if (currentSceneObject != null) {
                    if (currentSceneObject?.state == SceneType.FIRSTENTER) return true
                    if (currentSceneObject?.state == SceneType.BIGACT) return true
                }
                var targetSceneType: SceneType? = null
                when (msg.phoneEventType) {
                    PhoneEventType.SCREENON -> {
                        // Screen-on applies any group from newRoleImage and then chooses with the
                        // refresh flag. If that leaves nextScene null, the method returns false
                        // and handleTriggerMessage's screen-on branch runs.
                        chooseBaseScene(pendingGroup)
                        pendingGroup = 0
                        chooseNextScene(true)
                    }
                    PhoneEventType.CHARGESTART -> {
                        log = "充电开始消息"
                        LogUtils.logInfoTagged("Scene", log)
                        chargeStarted = true
                        targetSceneType = SceneType.CHARGE
                    }
                    PhoneEventType.CHARGEEND -> {
                        log = "充电结束消息"
                        LogUtils.logInfoTagged("Scene", log)
                        if (currentSceneObject?.state == SceneType.CHARGE) {
                            // The cast is reached only when the state is CHARGE, which is the type
                            // loadNextScene builds for charge scenes.
                            val chargeScene = currentSceneObject as ChargeScene
                            chargeScene.playChargeEnd(true)
                        }
                    }
                    PhoneEventType.QUICKCHARGE -> {
                        log = "快充消息"
                        LogUtils.logInfoTagged("Scene", log)
                        if (currentSceneObject?.state == SceneType.CHARGE) {
                            val chargeScene = currentSceneObject as ChargeScene
                            chargeScene.playQuickCharge()
                        }
                    }
                    PhoneEventType.LOWPOWER -> {
                        // Low battery interrupts only a base scene; charge and other scenes keep
                        // running.
                        if (currentSceneObject?.state == SceneType.BASE) {
                            targetSceneType = SceneType.LOWPOWER
                        }
                    }
                    PhoneEventType.BACKDESKTOP -> {
                        // When param2 equals the ENTERAPP value, the scene is not re-chosen.
                        if (msg.param2 != PhoneEventType.ENTERAPP.value) {
                            backDesktopChooseScene()
                        }
                    }
                    else -> {}
                }
                if (targetSceneType != null) {
                    nextScene = chooseScene(targetSceneType, 0)
                }
            }

            EventType.PENDANT -> {
                triggerBigAct()
            }

            EventType.APPLOOKSCENE -> {
                var log = "小窝预览:${msg.sceneEndId}"
                LogUtils.logInfoTagged("Scene", log)
                // The first BIGACT scene with the requested id wins. OPENSCREEN is searched only
                // when nextScene is still null after this pass.
                for (checker in sceneMap[SceneType.BIGACT].orEmpty()) {
                    if (checker.iniScene.sceneID == msg.sceneEndId) {
                        nextScene = checker
                        log = "小窝预览找到大场景"
                        LogUtils.logInfoTagged("Scene", log)
                        break
                    }
                }
                if (nextScene == null) {
                    for (checker in sceneMap[SceneType.OPENSCREEN].orEmpty()) {
                        if (checker.iniScene.sceneID == msg.sceneEndId) {
                            nextScene = checker
                            log = "小窝预览找到开屏场景"
                            LogUtils.logInfoTagged("Scene", log)
                            break
                        }
                    }
                }
                if (nextScene != null) {
                    previewing = true
                }
            }

            else -> {}
        }

        // Shared switch step for every case above that set nextScene.
        if (nextScene != null) {
            if (currentSceneObject != null) {
                if (currentSceneObject?.isDestroyAnimating == true) return true
                currentSceneObject?.destroy()
            } else {
                loadNextScene()
            }
            return true
        }
        return false
    }

    /**
     * Decides whether returning to the desktop should change the scene, and leaves nextScene
     * untouched on every early return. It always resets pendingGroup first, even when the preview
     * flag makes it return.
     */
    private fun backDesktopChooseScene() {
        pendingGroup = 0
        val info = BatteryHelper.getInstance().fetchBatteryInfo(context)
        val currentState = currentSceneObject?.state
        var log = "backDesktopChooseScene判断是否充电:${info.isCharging},preview=$previewing"
        LogUtils.logInfoTagged("Scene", log)

        if (previewing) {
            previewing = false
            return
        }

        val result: SceneChecker?
        if (info.isCharging) {
            // The cast runs only when the state is CHARGE because of short-circuiting. A running
            // charge scene that has not ended is kept.
            if (currentState != SceneType.CHARGE || (currentSceneObject as ChargeScene).isEnded()) {
                log = "backDesktopChooseScene 进入充电场景"
                LogUtils.logInfoTagged("Scene", log)
                result = chooseScene(SceneType.CHARGE, 0)
            } else {
                return
            }
        } else if (!info.isLowPower) {
            // Leaving a charge or low-power scene on normal battery goes back to baseScene.
            if (currentState == SceneType.CHARGE || currentState == SceneType.LOWPOWER) {
                result = baseScene
                log = "backDesktopChooseScenee 从其他场景返回基础场景"
                LogUtils.logInfoTagged("Scene", log)
            } else if (currentSceneObject == null || baseScene == null) {
                return
            } else {
                // Otherwise the scene switches only when the current object is a base scene whose
                // id differs from the chosen baseScene.
                if (currentSceneObject?.iniScene?.sceneType != SceneType.BASE.value) return
                if (currentSceneObject?.iniScene?.sceneID == baseScene?.iniScene?.sceneID) return
                log = "base scene change:${baseScene?.iniScene?.sceneID}"
                LogUtils.logInfoTagged("TAG", log)
                result = baseScene
            }
        } else {
            // A running low-power scene is not restarted.
            if (currentState == SceneType.LOWPOWER) return
            log = "backDesktopChooseScenee 进入低电量场景"
            LogUtils.logInfoTagged("Scene", log)
            result = chooseScene(SceneType.LOWPOWER, 0)
        }

        nextScene = result
    }

    /**
     * Rebuilds everything for a role. newRoleId 0 keeps roleId. If the video keys fail, it returns
     * with the old sceneMap and scene object untouched and skips the callback. Otherwise it clears
     * all scenes, requires a non-null ResManager.iniManager, rebuilds sceneMap, sets up the
     * overlays and calls callback with 0.
     */
    private fun changeRole(newRoleId: Int, callback: Callback?) {
        var log = "changeRole start"
        LogUtils.logInfoTagged("Scene", log)
        changing = true
        pendingGroup = 0

        if (newRoleId != 0) {
            roleId = newRoleId
        }
        UserData.setRoleID(roleId)
        CooldownStore.reset()

        if (!loadVideoInfo()) {
            changing = false
            return
        }

        LimitChecker.load()
        // clearScenes runs before sceneMap is rebuilt, so no object from the previous role stays
        // alive.
        clearScenes()
        sceneMap.clear()
        val iniManager = ResManager.iniManager!!

        // When the ini failed to load, sceneMap stays empty. Every later chooseScene then returns
        // null until another role load succeeds.
        if (!iniManager.loadFailed) {
            val sceneDataMap = iniManager.getSection(IniScene::class.java)
            if (sceneDataMap != null) {
                for ((_, value) in sceneDataMap) {
                    val iniScene = value as IniScene
                    if (roleId == iniScene.roleID) {
                        val sceneType = SceneType.fromValue(iniScene.sceneType)
                        if (!sceneMap.containsKey(sceneType)) {
                            sceneMap[sceneType] = ArrayList()
                        }
                        sceneMap[sceneType]?.add(SceneChecker(sceneController, iniScene))
                    }
                }
            } else {
                log = "changeRole getDataMap iniSceneObject is null"
                LogUtils.logWarnTagged("Scene", log)
            }
        }

        log = "load scene rold id =$roleId"
        LogUtils.logInfoTagged("Scene", log)
        // changing is cleared before the overlay work, so events are accepted again from this
        // point on.
        changing = false

        if (colorOverlay == null) {
            colorOverlay = SceneOverlay(sceneController)
            resourceKeys.add(colorOverlay!!.contentText)
        }

        val changeColor = ResManager.iniManager?.getById(roleId, IniSceneChangeColor::class.java)
        // The white rectangle and the dimmed overlay go together and depend on the role's
        // IniSceneChangeColor isWhite value being positive. Without it, the rectangle's key leaves
        // resourceKeys and the element is deleted.
        if (changeColor != null && changeColor.isWhite > 0) {
            if (whiteOverlay == null) {
                whiteOverlay = RectElement2(sceneController, 134, 134, 136, 0f, 0f, 0f)
                resourceKeys.add(whiteOverlay!!.text)
            }
            colorOverlay?.setDimmed(true)
        } else {
            if (whiteOverlay?.text != null) {
                resourceKeys.remove(whiteOverlay!!.text)
            }
            whiteOverlay?.delete()
            whiteOverlay = null
            colorOverlay?.setDimmed(false)
        }

        callback?.onCallback(CallbackParam(0))
    }

    /**
     * Switches to role spId once ResManager has loaded it. The listener is set before loading
     * starts on the executor. On completion the work goes to the main thread, the role is rebuilt,
     * and a FIRSTENTER scene starts only if the device is interactive. Otherwise no scene object
     * exists until a later trigger loads one.
     */
    fun changeRoleBySpId(spId: Int) {
        ResManager.setLoadFinishListener {
            AppExecutors.mainHandler.post {
                GlobalScope.launch(Dispatchers.Main) {
                    LogUtils.logTagged("Scene", "changeRoleBySpId mainThread changeRole ***********")
                    changeRole(spId, null)
                    val powerManager = context.getSystemService("power") as PowerManager
                    if (powerManager.isInteractive) {
                        nextScene = chooseScene(SceneType.FIRSTENTER, 0)
                        loadNextScene()
                    }
                }
            }
        }
        AppExecutors.executor.execute {
            ResManager.init(context, spId)
        }
    }

    /**
     * Falls back to group 0 when a specific group has no base scene. For example, group 3 with no
     * accepting BASE checker retries with group 0. baseGroup is 0 when nothing was found.
     */
    private fun chooseBaseScene(group: Int) {
        baseScene = chooseScene(SceneType.BASE, group)
        if (group > 0 && baseScene == null) {
            LogUtils.logDebugTagged("Scene", "basescene not found, group=$group")
            baseScene = chooseScene(SceneType.BASE, 0)
        }
        baseGroup = baseScene?.iniScene?.group ?: 0
    }

    /**
     * Takes nextScene if one is set. Otherwise it makes sure baseScene exists and chooses by
     * battery, falling back to baseScene. If all of these are null, currentScene becomes null and
     * currentSceneObject keeps its previous value.
     */
    private fun loadNextScene() {
        if (nextScene == null) {
            if (baseScene == null) {
                chooseBaseScene(0)
            }
            chooseNextScene(false)
        }

        if (nextScene != null) {
            currentScene = nextScene
            nextScene = null
        } else {
            currentScene = baseScene
        }

        try {
            currentScene?.let { scene ->
                if (scene.iniScene.sceneType == SceneType.CHARGE.value) {
                    // A charge scene receives chargeStarted and consumes it, so only one charge
                    // scene sees a given CHARGESTART.
                    currentSceneObject = ChargeScene(sceneController, scene.iniScene, chargeStarted)
                    chargeStarted = false
                } else {
                    currentSceneObject = SceneObject(sceneController, scene.iniScene)
                    if (scene.iniScene.sceneType == SceneType.BASE.value) {
                        needsBaseRefresh = false
                    }
                }
            }
        } catch (e: Exception) {
            // If a constructor throws, currentScene has already changed but currentSceneObject
            // keeps its previous value.
            LogUtils.logDebugTagged("Scene", "loadScene is $e")
        }
    }

    /**
     * Drops every scene reference and forces the current object's destroy through destroy(true).
     * The controller then prunes its elements, with resourceKeys passed along so the overlays are
     * accounted for.
     */
    fun clearScenes() {
        currentSceneObject?.destroy(true)
        currentSceneObject = null
        nextScene = null
        currentScene = null
        baseScene = null
        sceneController.removeUnusedElements(resourceKeys)
    }

    /**
     * Calling this twice makes unregisterReceiver throw IllegalArgumentException, because the
     * receiver is already unregistered.
     */
    fun onDestroy() {
        LogUtils.logInfoTagged("Scene", "onDestroy:$roleId")
        isDestroyed = true
        sceneController.destroy()
        context.unregisterReceiver(wallpaperReceiver)
    }

    /**
     * Wrapped as SYSTEM_EVENT, so external triggers pass through the same initialization and pause
     * gating as other events.
     */
    fun onTrigger(triggerMsgObject: TriggerMessage) {
        val packet = EventPacket()
        packet.setKey(EventConstants.SYSTEM_EVENT)
        packet.setPayload(triggerMsgObject)
        receiveEvent(packet)
    }

    fun receiveEvent(event: EventPacket) {
        LogUtils.logInfoTagged("Scene", "scene receive EVENT:${event.key}")
        handleEvent(event)
    }

    fun onVisibilityChanged(visible: Boolean) {
        isPaused = !visible
        if (visible) {
            LogUtils.logInfoTagged("Scene", "场景resume start=$isFirstScene")
            sceneController.resume()
            LogUtils.logInfoTagged("Scene", "场景resume end=$isFirstScene")
        } else {
            LogUtils.logInfoTagged("Scene", "场景pause start=$isFirstScene")
            sceneController.pause()
            LogUtils.logInfoTagged("Scene", "场景pause end=$isFirstScene")
        }
    }

    fun setTimestamp(ts: Long) {
        timestamp = ts
    }

    /**
     * Returns 0 when a big act was chosen, -2 during a FIRSTENTER scene, and -1 when no BIGACT
     * scene qualifies. With -2 nextScene is not replaced, but a choice left pending from earlier
     * still starts a switch below.
     */
    fun triggerBigAct(): Int {
        LogUtils.logInfoTagged("Scene", "触发壁纸大表演")
        var result = 0

        if (currentSceneObject != null && currentSceneObject?.state == SceneType.FIRSTENTER) {
            result = -2
        }

        if (result == 0) {
            nextScene = chooseScene(SceneType.BIGACT, 0)
            if (nextScene == null) {
                result = -1
            } else {
                // Recorded so chooseScene can skip this id the next time.
                bigActSceneId = nextScene!!.iniScene.sceneID
            }
        }

        if (nextScene != null) {
            if (currentSceneObject != null) {
                if (currentSceneObject?.isDestroyAnimating == true) return result
                currentSceneObject?.destroy()
            } else {
                loadNextScene()
            }
        }

        return result
    }

    /**
     * Width and height are normalized to portrait, so 2400×1080 becomes 1080×2400. Only the first
     * call that finds the size not ready and a valid surface applies a size; later calls return at
     * the isSizeReady check.
     */
    fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        LogUtils.logInfoTagged("Scene", "surfaceChanged")
        val (adjustedWidth, adjustedHeight) = if (width > height) {
            Pair(height, width)
        } else {
            Pair(width, height)
        }

        if (sceneController.isSizeReady) return

        LogUtils.logInfoTagged("Scene", "scene surfacechanged init")
        if (checkSurfaceIsNull(holder)) return

        sceneController.setScreenSize(adjustedWidth, adjustedHeight)
        sceneController.elementManager?.surfaceChanged(holder!!, format, adjustedWidth, adjustedHeight)
    }

    fun surfaceCreated(holder: SurfaceHolder?) {
        LogUtils.logInfoTagged("Scene", "surfaceCreate:$roleId")
        if (checkSurfaceIsNull(holder)) return

        // elementManager is dereferenced with !!, so this throws if the controller has no element
        // manager.
        sceneController.elementManager!!.onSurfaceHolderReady(holder!!)
        sceneController.elementManager!!.surfaceCreated(holder)
    }

    fun surfaceDestroyed(holder: SurfaceHolder?) {
        var log = "surfaceDestroyed:$roleId"
        LogUtils.logInfoTagged("Scene", log)
        if (checkSurfaceIsNull(holder)) return

        try {
            // Exceptions from the element manager are logged rather than passed to the surface
            // owner.
            sceneController.elementManager?.surfaceDestroyed(holder!!)
        } catch (e: Exception) {
            log = "surfaceDestroy:"
            LogUtils.logError("Scene", log, e)
        }
    }

    /**
     * Returns true for a null holder, a null surface or an invalid surface; each surface callback
     * returns early when it does.
     */
    fun checkSurfaceIsNull(holder: SurfaceHolder?): Boolean {
        if (holder == null) {
            LogUtils.logDebugTagged("Scene", "checkSurfaceIsNull: null")
            return true
        }
        if (holder.surface == null) {
            LogUtils.logDebugTagged("Scene", "checkSurfaceIsNull: surface null")
            return true
        }
        if (!holder.surface.isValid) {
            LogUtils.logDebugTagged("Scene", "checkSurfaceIsNull: not valid")
            return true
        }
        return false
    }

    /**
     * True before the first load and after clearScenes or a failed build. The updateresfinish
     * handler uses the related isDestroyed state to decide on a refresh.
     */
    fun isSceneEmpty(): Boolean {
        return currentSceneObject == null
    }
}
