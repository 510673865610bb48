/*
 * Shows one Spine animation in a scene and can switch it to another animation when configured
 * trigger conditions fire. onEnter loads the change config and builds one TriggerHandler per
 * trigger ID, whose condition runs up to six check parameters in order, then creates the
 * SpineElement. A parameter that passes its limit, time and DataChecker checks plays its target
 * animation, with a matching video, for a set number of loops. The inherited priority field serves
 * as the loop counter. The completion listener uses it to exit after the play count, to feed
 * handlers, or to end or revert a switched animation.
 */
package app.scene2

import app.config.ContentType
import app.config.GameConfig
import app.config.PlayMode
import app.render.element.SpineElement
import app.scene.CooldownStore
import app.scene.ConditionCheck
import app.scene.DataChecker
import app.scene.DialoguePlayer
import app.scene.LimitChecker
import app.scene.ResManager
import app.scene.TriggerHandler
import app.scene.TriggerMessage
import app.scene.Utils
import app.scene3.SceneManager
import app.util2.LogUtils
import app.util2.TextUtils2
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneSpine
import com.wx.desktop.renderdesignconfig.ini.bean.IniSpineChange

/**
 * Spine渲染元素类，满足条件时切换动作
 */
class SpineSceneNode(sceneManager: SceneManager, ini: IniSceneSpine, key: String) : TimedScene<fenlanex.SpineElement, SpineElement>(sceneManager, key) {
    private val sceneIni = ini

    /**
     * Null until loadChange runs, and stays null when the scene has no change config.
     */
    private var spineChange: IniSpineChange? = null

    private val name: String = "ContentSpine"

    /**
     * True while a switched animation is playing; the completion listener uses it to choose
     * between counting default loops and counting target loops.
     */
    private var triggered = false

    private var animationName: String = ""

    private var path: String = ""

    /** 最后一次播放时间 */
    private val lastPlayTime: MutableMap<Int?, Long?> = LinkedHashMap<Int?, Long?>()

    /**
     * Holds the non-empty check parameters in config order. A parameter's index is its position
     * here plus one, so if the first parameter is empty the second one gets index 1.
     */
    private val triggerParams: MutableList<String> = ArrayList<String>()

    /**
     * The loop count a switched animation must reach before the listener ends or reverts it, taken
     * from the second field of the parameter that fired.
     */
    private var targetPlayNum = 0

    private val changeList: MutableList<TriggerHandler?> = ArrayList<TriggerHandler?>()


    /**
     * Tries the parameters in list order and stops at the first that fires, so earlier parameters
     * take precedence.
     */
    private fun canTriggerChange(): Boolean {
        val cnt = triggerParams.size
        var i = 0
        while (i < cnt) {
            if (tryTriggerParam(triggerParams[i], i + 1)) {
                return true
            }
            ++i
        }
        return false
    }

    private fun tryTriggerParam(param: String, index: Int): Boolean {
        if (TextUtils2.isEmpty(param)) {
            return false
        }
        // A parameter needs at least three comma-separated fields, for example "30,2,attack" gives
        // rand 30 for DataChecker.tryPlay, target loop count 2 and animation attack.
        val parts: List<String> = param.split(",")
        val rand = parts[0].toInt()
        val targetAnim = parts[2]
        if (!LimitChecker.checkStringLimit(ContentType.SPINE.value, sceneIni.getID(), targetAnim)) {
            return false
        }
        // The key combines the node key, the change ID and the parameter index, so each parameter
        // of each change has its own cooldown and roll key.
        val spineKey = Utils.appendTwoIntKey(key, spineChange!!.getID(), index)
        val now = System.currentTimeMillis()
        // Per-index wall-clock gate; an index that was never played reads 0 and passes.
        if (getLastPlayTime(index) > now) {
            return false
        }
        // A negative result rejects without recording anything. Any non-negative result records
        // the attempt time, but only a result of 1 or more switches the animation.
        val result = DataChecker.tryPlay(rand, spineKey)
        if (result < 0) {
            return false
        }
        recordPlayTime(index, now)
        if (result < 1) {
            return false
        }
        CooldownStore[spineKey].record()
        triggered = true
        // priority doubles as the completion counter in the listener, so it is reset to count
        // loops of the target animation from zero.
        priority = 0
        targetPlayNum = parts[1].toInt()
        playSpineAndVideo(targetAnim, spineKey)
        return true
    }

    private fun playSpineAndVideo(targetAnim: String, spineKey: String) {
        // The video is started before the Spine animation switches, and both use the target
        // animation name.
        playVideo(targetAnim, spineKey)
        view?.playAnimation(targetAnim)
    }

    private fun playVideo(animation: String, path: String) {
        this.animationName = animation
        this.path = path
        // The DialoguePlayer is created on first use and reused for later animations.
        if (videoPlayer == null) {
            videoPlayer = DialoguePlayer(sceneManager, Utils.unsafeCast<TimedScene<*, *>>(this))
        }
        videoPlayer?.start(ContentType.VIDEO.value, sceneIni.getID(), animation)
    }

    private fun addCheckParam(param: String) {
        if (TextUtils2.isEmpty(param)) {
            return
        }
        triggerParams.add(param)
    }

    private var videoPlayer: DialoguePlayer? = null

    override fun onMessage(msg: TriggerMessage) {
        // Handlers are tried in trigger-ID order, and the first one that reports a match consumes
        // the message.
        for (handler in changeList) {
            if (handler!!.matchesMessage(msg)) {
                break
            }
        }
    }

    /**
     * 进入元素处理
     * 加载切换配置，创建Spine元素并设置动画播放回调
     */
    override fun onEnter() {
        loadChange()
        val point: Utils.Point2 = Utils.parsePoint(sceneIni.getPos())
        val sceneManager = sceneManager
        val resPath = Utils.resolveWallpaperFile(sceneIni.getRes())
        val x = point.x
        val y = point.y
        // The scale is the layer value divided by GameConfig.layerScale().
        val scale = sceneIni.getLayer() / GameConfig.layerScale()
        val action = sceneIni.getAnimationName()
        val listener: fenlanex.SpineElement.Listener? = object : fenlanex.SpineElement.Listener {
            // When the element's own listener reports completion, the default animation's video is
            // started under the node key and start() is called.
            override fun onComplete() {
                playVideo(sceneIni.getAnimationName(), key)
                start()
            }
        }
        view = (
            SpineElement(
                sceneManager,
                resPath,
                x,
                y,
                scale,
                action,
                listener
            )
        )
        // Set after setView, because view is null until then.
        view?.setSpineListener(this.listener)
    }

    private fun getLastPlayTime(index: Int): Long {
        return if (lastPlayTime.containsKey(index)) lastPlayTime.get(index)!! else 0
    }

    private fun recordPlayTime(index: Int, time: Long) {
        lastPlayTime.put(index, time)
    }

    private fun loadChange() {
        // A missing change config leaves changeList and triggerParams empty, so no switch can
        // fire.
        val change = ResManager.iniManager?.getById(sceneIni.getChangeID(), IniSpineChange::class.java)
        spineChange = change
        if (change == null) {
            return
        }
        // Trigger IDs form a comma-separated integer list, and a null list throws here. Each ID
        // gets its own handler keyed by node key plus ID, and every handler's condition runs the
        // same canTriggerChange.
        val array: List<String> = change.getTriggerID()?.split(",")!!
        var i = 0
        while (i < array.size) {
            changeList.add(
                TriggerHandler(
                    sceneManager,
                    array[i].toInt(),
                    Utils.appendIntKey(key, array[i].toInt()),
                    object : ConditionCheck {
                        override fun check(playNumber: Int): Boolean {
                            return canTriggerChange()
                        }
                    })
            )
            ++i
        }
        addCheckParam(spineChange!!.getCheckParam1())
        addCheckParam(spineChange!!.getCheckParam2())
        addCheckParam(spineChange!!.getCheckParam3())
        addCheckParam(spineChange!!.getCheckParam4())
        addCheckParam(spineChange!!.getCheckParam5())
        addCheckParam(spineChange!!.getCheckParam6())
    }

    override fun destroy(terminate: Boolean) {
        // Timers on every handler are cancelled and the video stopped before the base class tears
        // down.
        for (handler in changeList) {
            handler!!.cancelTimers()
        }
        if (videoPlayer != null) {
            videoPlayer!!.stop(terminate)
        }

        super.destroy(terminate)
    }

    /**
     * Copies the spine ini fields into the inherited config; the position string is used here as
     * exitParam and in onEnter for placement.
     */
    override fun loadConfig() {
        config.actionId = sceneIni.getID()
        config.type = ContentType.SPINE.value
        config.deadDisappearParam = sceneIni.getDeadDisappearParam()
        config.playParam = sceneIni.getDeadParam()
        config.exitParam = sceneIni.getPos()
        //移动路线
        config.lineParam = sceneIni.getMoveParam()
        config.actionKind = sceneIni.getMoveType()
        //缩放
        config.positionParam = sceneIni.getScaleParam()
        config.delayTime = sceneIni.getDelayTime()
        config.appearParam = sceneIni.getAppearParam()
        config.layer = sceneIni.getLayer()
    }

    /**
     * 获取切换列表
     */
    fun getChangeList(): MutableList<TriggerHandler?> {
        return changeList
    }

    /**
     * 是否触发切换了
     */
    fun isTriggered(): Boolean {
        return triggered
    }

    fun setTriggered(triggered: Boolean) {
        this.triggered = triggered
    }

    fun getName(): String {
        return name
    }

    fun getIni(): IniSceneSpine {
        return sceneIni
    }

    fun getChange(): IniSpineChange? {
        return spineChange
    }

    fun getTargetPlayNum(): Int {
        return targetPlayNum
    }

    private val listener: app.render.element.SpineElement.SpineAnimationListener =
        object : app.render.element.SpineElement.SpineAnimationListener() {
            override fun onComplete(data: app.mesh.Skeleton.Data?) {
                // priority counts completed loops of whichever animation is current.
                priority = priority + 1
                if (!isTriggered()) {
                    //动画播放次数
                    if (spec?.type == PlayMode.PLAYNUM && priority >= spec!!.playNum) {
                        playExit()
                        return
                    }
                    // Otherwise the count is offered to the handlers until one accepts it.
                    for (handler in changeList) {
                        if (handler!!.onContentNum(priority)) {
                            break
                        }
                    }
                } else if (getChange() != null) {
                    LogUtils.logInfoTagged(
                        getName(),
                        getIni().getRes() + "切换动作播放次数:" + priority + "==" + getTargetPlayNum()
                    )
                    // For example, with targetPlayNum 2 the second completion after a trigger
                    // passes this check.
                    if (priority >= getTargetPlayNum()) {
                        priority = 0
                        // A non-zero playEnd ends the scene after the switched loops. A zero
                        // playEnd reverts to the default animation, replays its video and
                        // reschedules each handler's content timer.
                        if (getChange() == null || (getChange()!!.getPlayEnd() != 0)) {
                            playExit()
                        } else {
                            setTriggered(false)
                            playSpineAndVideo(
                                getIni().getAnimationName(),
                                key
                            )
                            for (handler in getChangeList()) {
                                handler!!.scheduleContentTime()
                            }
                        }
                    }
                }
            }
        }

    /**
     * This block is declared after every property, including listener. Kotlin runs property
     * initializers and init blocks in source order, so those initializers have run before init()
     * is called.
     */
    init {
        init()
    }
}
