/*
 * Plays a scene's main video and swaps in change segments, picked at random by weight when
 * triggers fire, then returns to the main video after a set number of plays. onEnter builds one
 * VideoElement2 from the main resource, any opening content and the preloaded change paths, and
 * wraps that view in two CombineVideoElement instances, mainVideo and switchVideo. Each trigger
 * loaded from an IniVideoChange section calls tryStartChange, which either queues a switch for the
 * next loop end or starts the segment at once. ProgressListener and onVideoFinished share
 * isSwitching, pendingSwitch, nearEndHandled and the pass counter priority to decide whether to
 * loop, switch, go back or exit.
 */
package app.scene2

import fenlanex.VideoElement
import fenlanex.VideoElement.CompletionListener
import fenlanex.VideoElement.FrameListener
import fenlanex.VideoElement.LoopListener
import fenlanex.VideoElement.PreparedListener
import app.animation.BaseAnimator
import app.render.element.VideoElement2
import app.scene.ConditionCheck
import app.scene.CooldownStore
import app.scene.DataChecker
import app.scene.DialogueGroup
import app.scene.DialoguePlayer
import app.scene.LimitChecker
import app.scene.ResManager
import app.scene.TriggerHandler
import app.scene.TriggerMessage
import app.scene.Utils
import app.scene.Utils.Point2
import app.scene2.OpenContentSelector.ContentChoice
import app.scene3.SceneManager
import app.util2.LogUtils
import app.util2.TextUtils2
import app.wallpaper.scene.EmptyAnimatorListener
import app.config.ContentType
import app.config.EventType
import app.config.GameConfig
import app.config.PhoneEventType
import app.config.PlayMode
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneVideo
import com.wx.desktop.renderdesignconfig.ini.bean.IniTrigger
import com.wx.desktop.renderdesignconfig.ini.bean.IniVideoChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContentVideo : TimedScene<VideoElement, VideoElement2> {
    private var ini: IniSceneVideo
    private var mainRes = ""
    private lateinit var progressListener: ProgressListener
    /**
     * Set once the near-end check has run for the current pass, so later progress ticks in the
     * same pass skip it; onVideoFinished and tryStartChange clear it for the next pass.
     */
    var nearEndHandled = false
    private lateinit var finishListener: CompletionListener
    private lateinit var loopListener: LoopListener
    /**
     * Both wrappers hold the same view; isSwitching decides which one receives progress and finish
     * events.
     */
    private var mainVideo: CombineVideoElement? = null
    private var switchVideo: CombineVideoElement? = null

    var currentPath: String = ""
    private var isSwitching = false
    private var totalDuration = 0
    private var currentKey = ""
    private var currentTriggers: ArrayList<TriggerHandler>? = null
    /**
     * Play count of the chosen segment, copied into switchPlayTimes when the switch becomes
     * active.
     */
    private var segmentPlayCount = 0
    private var nextPath = ""
    private var nextFile = ""
    /**
     * True after a changeType 1 segment has been placed behind the current video; progress ticks
     * are ignored while it is set, and onVideoFinished turns it into an active switch at the loop
     * end.
     */
    private var pendingSwitch = false
    private var switchPlayTimes = 0
    /**
     * Video paths preloaded into the view at enter: the main resource and the paths of changeType
     * 0 segments, without duplicates; parsePaths uses it to find paths that still have to be
     * added.
     */
    private val loadedPaths: MutableList<String> = ArrayList()
    private var nextChooseKey = ""
    private val choices: MutableList<Choice> = ArrayList()
    /**
     * Raw checkParam strings per change section key, kept only when they pass LimitChecker, in the
     * order 1 to 6.
     */
    private val paramsByKey: MutableMap<String, ArrayList<String>> = HashMap()
    private val pendingKeys: MutableList<String> = ArrayList()
    /**
     * Keyed by segment index 1 to 6, not by section key, so segments with the same index in
     * different sections share one entry.
     */
    private val lastFinishTimes: MutableMap<Int, Long> = HashMap()
    private var currentChange: IniVideoChange? = null
    /**
     * A LinkedHashMap, so onMessage and the near-end check visit sections in the order
     * loadChangeTriggers added them.
     */
    private val triggersByKey: MutableMap<String, ArrayList<TriggerHandler>> = LinkedHashMap()
    private var timeStamp: Long = 0
    private var videoLoader: DialoguePlayer? = null
    private var positionInfo: Point2? = null
    private var repeatCount = 0
    /**
     * Handle returned by timerManager.schedule for the overlay timer; destroy cancels it.
     */
    var pendingSeekTime: Long = 0
    private var openContent: ContentChoice? = null
    private var openContentEnded: Boolean = false
    private var dialogueTrigger: DialogueGroup? = null
    val tag = "ContentVideo"

    /**
     * Frame callback that, once per pass, decides shortly before the end whether the video loops,
     * advances, switches or goes back to the main video.
     */
    internal class ProgressListener(
        private val sceneManager: SceneManager,
        private val contentVideo: ContentVideo
    ) : FrameListener {
        override fun onProgress(videoIndex: Int, progressMs: Long, totalMs: Long) {
            val sceneConfig = sceneManager.sceneConfig
            if (sceneConfig != null && sceneConfig.isPaused) return
            // While a queued switch waits for the loop end, ticks return here, so the near-end
            // logic does not run on the outgoing video.
            if (contentVideo.pendingSwitch) return
            var video = contentVideo.mainVideo
            if (contentVideo.isSwitching) {
                video = contentVideo.switchVideo
            }
            if (video == null) {
                LogUtils.logInfoTagged(contentVideo.tag, "progress video=null,  " + contentVideo.isSwitching)
                return
            }
            // The active wrapper turns the raw progress into a code; the finish code stops before
            // the duration update and near-end handling.
            val progresCode = video.onPlayProgress(videoIndex, progressMs, totalMs)
            contentVideo.currentPath = "" + contentVideo.view?.getPathByIndex(videoIndex)
            if (progresCode == GameConfig.finishCode()) {
                return
            }
            // Relies on view having been created in onEnter.
            contentVideo.view!!.setDuration(totalMs.toInt())
            if (!contentVideo.nearEndHandled && progresCode == GameConfig.nearEndCode()) {
                LogUtils.logInfo("视频结束前1.5秒判断:" + contentVideo.isSwitching + "==" + contentVideo.view?.getPathByIndex(videoIndex))
                contentVideo.nearEndHandled = true
                // priority counts completed repeats, so adding one gives the pass now ending;
                // after two repeats priority is 2 and this is pass 3.
                var priority1 = contentVideo.priority + 1
                if (!contentVideo.isSwitching) {
                    LogUtils.logInfo("主视频预判断次数:$priority1")
                    // In PLAYNUM mode with playNum 3, pass 3 gives 3 >= 3, so looping is turned
                    // off and the video ends, letting onVideoFinished exit the scene.
                    if (contentVideo.spec?.type == PlayMode.PLAYNUM) {
                        if (priority1 >= contentVideo.spec!!.playNum) {
                            contentVideo.view?.setLooping(false) ?: return
                            return
                        }
                    }
                    // Each trigger is offered the pass number; break leaves only the inner loop,
                    // so handlers of other sections are still asked and more than one may accept.
                    var found = false
                    for (handlers in contentVideo.triggersByKey.values) {
                        for (handler in handlers) {
                            if (handler.onContentNum(priority1)) {
                                found = true
                                break
                            }
                        }
                    }
                    // With no trigger taking this pass, the main wrapper advances to its next
                    // segment.
                    if (!found) {
                        video.switchSegment()
                    }
                } else {
                    if (contentVideo.currentChange != null) {
                        LogUtils.logInfo(
                            "切换视频返回主视频预判断，播放次数:" + priority1 + "==" + contentVideo.switchPlayTimes
                        )
                        // Once the switch has played switchPlayTimes passes and playEnd is 0, the
                        // main video's first path is moved in after the current one; looping is
                        // turned off when that works so playback flows into it, and left on when
                        // it fails.
                        if (priority1 >= contentVideo.switchPlayTimes) {
                            if (contentVideo.currentChange != null && contentVideo.currentChange!!.playEnd == 0) {
                                val ret = contentVideo.view?.moveVideo(
                                    contentVideo.mainVideo!!.getFirstPath(),
                                    contentVideo.currentPath
                                )
                                if (ret == true) {
                                    contentVideo.view?.setLoop(false)
                                } else {
                                    contentVideo.view?.setLoop(true)
                                }
                                LogUtils.logInfo("切换视频返回主视频预判断成功")
                                // For opening content marked ended, a one-shot timer fires near
                                // the real end: with 1500 ms left and an offset of 400, posTime is
                                // 1500 - 400 - 100 = 1000 ms, and a negative result is clamped to
                                // 0.
                                if (contentVideo.getOpenContentEnded()) {
                                    contentVideo.setOpenContentEnded(false)
                                    var posTime = (totalMs - progressMs - GameConfig.nearEndOffset() - 100)
                                    if (posTime < 0) posTime = 0
                                    contentVideo.pendingSeekTime = sceneManager.timerManager
                                        .schedule(
                                            posTime,
                                            false,
                                            task.TaskCallback {
                                                // Hides the color overlay, then shows it again once
                                                // the hide animation has ended.
                                                val sceneConfig = sceneManager.sceneConfig
                                                if (sceneConfig != null) {
                                                    val overlay = sceneConfig.colorOverlay
                                                    overlay?.hide(object : EmptyAnimatorListener() {
                                                        override fun onAnimationEnd(animation: BaseAnimator) {
                                                            LogUtils.logInfoTagged(
                                                                contentVideo.tag,
                                                                "black change end, to appear"
                                                            )
                                                            val currentConfig = sceneManager.sceneConfig
                                                            if (currentConfig != null) {
                                                                val currentOverlay = currentConfig.colorOverlay
                                                                currentOverlay?.show()
                                                            }
                                                        }
                                                    })
                                                }
                                            })
                                }
                            }
                        }
                    } else {
                        LogUtils.logInfo("切换视频判断，但没有切换数据")
                    }
                }
            }
        }
    }

    /**
     * One eligible segment; duration is also its weight in the random pick.
     */
    class Choice(val chooseKey: String, val path: String, val playCount: Int, val duration: Int)

    constructor(sceneManager: SceneManager, ini: IniSceneVideo, key: String) : super(sceneManager, key) {
        this.ini = ini
        initListeners()
        init()
    }

    /**
     * Completion and loop callbacks both lead to onVideoFinished, so a pass ending counts the same
     * whether or not the view loops; the constructor runs this before onEnter passes the listeners
     * to the view.
     */
    private fun initListeners() {
        progressListener = ProgressListener(sceneManager, this)
        finishListener = object : CompletionListener {
            override fun onCompletion(index: Int) {
                LogUtils.logInfo("$currentPath onFinishListener:" + view?.getPathByIndex(index))
                onVideoFinished(index)
            }
        }
        loopListener = object : LoopListener {
            override fun onLoop(index: Int) {
                LogUtils.logInfo("$currentPath onRepeatListener:" + view?.getPathByIndex(index))
                onVideoFinished(index)
            }
        }
    }

    /**
     * Splits a comma list, resolves each item and keeps only new items with the video prefix.
     */
    private fun collectPaths(pathStr: String) {
        if (TextUtils2.isEmpty(pathStr)) return
        val items = pathStr.split(",")
        for (pathItem in items) {
            val path = Utils.resolveSceneFile(pathItem)
            if (path.startsWith(GameConfig.videoPrefix()) && !loadedPaths.contains(path)) {
                loadedPaths.add(path)
            }
        }
    }

    /**
     * Expects "limitKey,playCount,duration,path..."; for "7,2,3,x" it checks limit 7 and adds a
     * choice with 2 plays, weight 3 and path x. A non-numeric field throws NumberFormatException.
     * Returns true only when the choice was added.
     */
    private fun tryAddSegment(param: String, segmentIndex: Int, parentKey: String): Boolean {
        if (TextUtils2.isEmpty(param)) return false
        val parts = param.split(",")
        val limitXKey = parts[0].toInt()
        val path = joinExtraParams(parts)
        val key = Utils.appendStringKey(this.key, parentKey, segmentIndex)
        val now = System.currentTimeMillis()
        val lastTime = getLastFinishTime(segmentIndex)
        // A finish time later than now blocks the segment; with no record the time is 0, so the
        // first call is never blocked here.
        if (lastTime > now) {
            return false
        }
        // A negative state rejects without recording; any other state records the time first, and
        // then only a state of 1 or more records the cooldown and adds the choice.
        val limitState = DataChecker.tryPlay(limitXKey, key)
        if (limitState < 0) {
            return false
        }
        recordFinishTime(segmentIndex, now)
        if (limitState < 1) {
            return false
        }
        CooldownStore[key].record()
        val duration = parts[2].toInt()
        totalDuration += duration
        choices.add(Choice(key, path, parts[1].toInt(), duration))
        return true
    }

    /**
     * Condition run by each change trigger. While a switch is active only a back-to-desktop phone
     * event trigger may start another; a section needing a second resource needs
     * ResManager.hasSecondRes; pending dialogues block it unless openDialogueTrigger is set.
     */
    private fun tryStartChange(parentKey: String, limitParam: IniVideoChange): Boolean {
        if (isSwitching) {
            val triggerId = limitParam.triggerID
            if (!isPhoneEventTrigger(triggerId)) {
                return false
            }
        }
        if (limitParam.needSecondRes == 1) {
            if (!ResManager.hasSecondRes) {
                return false
            }
        }
        if (dialogueTrigger != null) {
            if (dialogueTrigger!!.hasDialogues() && limitParam.openDialogueTrigger == 0) {
                return false
            }
        }
        val segments = paramsByKey[parentKey] ?: return false
        // Choices and totalDuration are rebuilt on each call, so the weights follow the current
        // limits and cooldowns.
        choices.clear()
        totalDuration = 0
        for (i in segments.indices) {
            tryAddSegment(segments[i], i + 1, parentKey)
        }
        // 按权重随机选取一个片段
        var nextIndex = Utils.randomInRange(0, totalDuration - 1)
        // Weighted pick by duration. Durations 3 and 5 give a total of 8. An index of 4 is at least
        // 3, so 3 is subtracted and 1 lands on the second choice. Indexes 0 to 2 are below 3, so
        // they pick the first. With no choices the loop never runs and the method returns false.
        for (i in choices.indices) {
            if (nextIndex >= choices[i].duration) {
                nextIndex -= choices[i].duration
                continue
            }
            nextPath = choices[i].path
            nextFile = choices[i].path
            currentKey = parentKey
            segmentPlayCount = choices[i].playCount
            nextChooseKey = choices[i].chooseKey
            // changeType 1 places the segment behind the current video and stops looping, so the
            // switch starts at the loop end in onVideoFinished; any other type needs every path
            // already in the view and starts playing at once.
            if (limitParam.changeType == 1) {
                LogUtils.logInfo("切换视频预判断=$nextPath")
                if (!checkSwitchPaths(nextPath, currentPath)) {
                    return false
                }
                pendingSwitch = true
                view?.setLoop(false)
            } else {
                LogUtils.logInfo("直接播放下一个视频:$nextPath")
                pendingSwitch = false
                if (!checkAllLoaded(nextPath)) {
                    return false
                }
                nearEndHandled = false
                isSwitching = true
                priority = 0
                currentTriggers = triggersByKey[currentKey]
                switchPlayTimes = segmentPlayCount
                currentChange = ResManager.iniManager?.getValue(
                    currentKey,
                    IniVideoChange::class.java
                )
                playVideo(nextPath, choices[i].chooseKey, nextFile, false)
            }
            // Only the first choice the weighted index lands on is used.
            return true
        }
        return false
    }

    /**
     * 根据 openContentID 选取穿插视频并进入切换状态
     */
    private fun openContent() {
        val openId = ini.openContentID
        if (openId > 0) {
            val selector = OpenContentSelector(this, ini.openContentID)
            val choice: ContentChoice? = selector.nextOpenContent()
            openContent = choice
            if (choice != null) {
                if (choice.getChangeType() == GameConfig.openContentChangeType()) {
                    openContentEnded = true
                }
                currentChange = IniVideoChange()
                currentChange!!.playEnd = 0
                pendingSwitch = false
                nearEndHandled = false
                isSwitching = true
                priority = 0
                switchPlayTimes = 1
            }
        }
    }

    /**
     * Only the first id of a comma list is looked up; it must be a PHONEEVENT trigger whose param1
     * is BACKDESKTOP.
     */
    private fun isPhoneEventTrigger(triggerId: String?): Boolean {
        if (TextUtils2.isEmpty(triggerId)) return false
        val ids = triggerId!!.split(',')
        val sectionTrigger = ResManager.iniManager?.getValue(
            ids[0],
            IniTrigger::class.java
        )
        if (sectionTrigger == null || sectionTrigger.type != EventType.PHONEEVENT.value) {
            return false
        }
        return sectionTrigger.param1 == PhoneEventType.BACKDESKTOP.value
    }

    private fun getLastFinishTime(segmentIndex: Int): Long {
        if (lastFinishTimes.containsKey(segmentIndex)) {
            return lastFinishTimes[segmentIndex]!!
        }
        return 0
    }

    private fun recordFinishTime(segmentIndex: Int, now: Long) {
        lastFinishTimes[segmentIndex] = now
    }

    /**
     * parts[3] serves both as the limit group key and as the first entry of the path list from
     * joinExtraParams, so a param needs at least four fields. Only changeType 0 paths are
     * preloaded; changeType 1 paths are added later by checkSwitchPaths.
     */
    private fun addCheckParam(parentKey: String, rawParam: String, segmentIndex: Int, changeType: Int) {
        if (!TextUtils2.isEmpty(rawParam)) {
            val parts = rawParam.split(",")
            val groupKey: String = parts[3]
            if (!LimitChecker.checkStringLimit(ContentType.VIDEO.value, ini.id, groupKey)
            ) {
                return
            }
            if (!paramsByKey.containsKey(parentKey)) {
                paramsByKey[parentKey] = ArrayList()
            }
            paramsByKey[parentKey]?.add(rawParam)
            if (parts.size > 2 && changeType == 0) {
                collectPaths(joinExtraParams(parts))
            }
        }
    }

    /**
     * Rejoins fields from index 3 on with commas; ["7","2","3","a","b"] gives "a,b", and fewer
     * than four fields give an empty string.
     */
    private fun joinExtraParams(parts: List<String>): String {
        var extra = ""
        for (j in 3 until parts.size) {
            extra += parts[j]
            if (j != parts.size - 1) {
                extra += ","
            }
        }
        return extra
    }

    /**
     * Same filter as collectPaths but returns the new paths without storing them.
     */
    private fun parsePaths(pathStr: String?): List<String> {
        val result: MutableList<String> = ArrayList()
        if (TextUtils2.isEmpty(pathStr)) return result
        val items = pathStr!!.split(",")
        for (pathItem in items) {
            val path = Utils.resolveSceneFile(pathItem)
            if (path.startsWith(
                    GameConfig.videoPrefix()
                ) && !loadedPaths.contains(path)
            ) {
                result.add(path)
            }
        }
        return result
    }

    /**
     * Items without the video prefix are ignored; an empty string or a missing view gives false.
     */
    private fun checkAllLoaded(pathStr: String?): Boolean {
        if (TextUtils2.isEmpty(pathStr) || view == null) return false
        val items = pathStr!!.split(",")
        for (pathItem in items) {
            if (pathItem.startsWith(GameConfig.videoPrefix())) {
                if (!view!!.containsVideo(Utils.resolveSceneFile(pathItem), false)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * For each IniVideoChange section whose id equals ini.changeID, registers its six check params
     * and one TriggerHandler per trigger id, each running tryStartChange for that section. A
     * missing triggerID or non-numeric id throws.
     */
    private fun loadChangeTriggers() {
        val dataMap = ResManager.iniManager?.getSection(IniVideoChange::class.java)
        if (dataMap != null) {
            for ((key, value) in dataMap) {
                val changeKey = key
                val change = value
                if (change.id == ini.changeID) {
                    addCheckParam(changeKey, change.checkParam1, 1, change.changeType)
                    addCheckParam(changeKey, change.checkParam2, 2, change.changeType)
                    addCheckParam(changeKey, change.checkParam3, 3, change.changeType)
                    addCheckParam(changeKey, change.checkParam4, 4, change.changeType)
                    addCheckParam(changeKey, change.checkParam5, 5, change.changeType)
                    addCheckParam(changeKey, change.checkParam6, 6, change.changeType)
                    val triggerIds = change.triggerID!!.split(",")
                    for (j in triggerIds.indices) {
                        val triggerID = triggerIds[j].toInt()
                        if (!triggersByKey.containsKey(changeKey)) {
                            triggersByKey[changeKey] = ArrayList()
                            if (change.changeType == 1) {
                                pendingKeys.add(changeKey)
                            }
                        }
                        triggersByKey[changeKey]?.add(
                            TriggerHandler(
                                sceneManager,
                                triggerID,
                                Utils.appendIntKey(this.key, triggerID),
                                object : ConditionCheck {
                                    override fun check(key: Int): Boolean {
                                        return tryStartChange(changeKey, change)
                                    }
                                })
                        )
                    }
                }
            }
        }
    }

    private fun initExtras() {
    }

    /**
     * Current video data and dialogue are set before playback; the switch wrapper is
     * re-initialised with the path, while the main wrapper starts as it is.
     */
    private fun playVideo(path: String, key: String, file: String, main: Boolean) {
        LogUtils.logInfo("播放视频:$file")
        setCurrentVideo(path, key, file)
        var video: CombineVideoElement?
        if (main) {
            video = mainVideo
            if (video == null) {
                return
            }
        } else {
            switchVideo?.init(path)
            video = switchVideo
            if (video == null) {
                return
            }
        }
        video.start()
    }

    /**
     * When parsePaths finds no path beyond loadedPaths, only the first item is moved behind
     * curPath; otherwise the new paths are added after it.
     */
    private fun checkSwitchPaths(nextPath: String?, curPath: String): Boolean {
        if (TextUtils2.isEmpty(nextPath)) return false
        if (view == null) return false

        val items: List<String> = parsePaths(nextPath)
        if (items.isEmpty()) {
            val singlePath = Utils.resolveSceneFile(nextPath!!.split(',')[0])
            return view!!.moveVideo(singlePath, curPath)
        }

        return view!!.addVideos(items, curPath)
    }

    /**
     * immediate true starts the main video now; false only updates current video data, for when
     * the view already flows into the main video. Afterwards the main wrapper is reset and the
     * switch section's triggers reschedule their timers.
     */
    fun backToMain(immediate: Boolean) {
        LogUtils.logInfo("backToMain返回主视频")
        isSwitching = false
        if (immediate) {
            playVideo(mainRes, key, ini.res, true)
        } else {
            setCurrentVideo(mainRes, key, ini.res)
        }
        mainVideo?.reset()
        if (currentTriggers != null) {
            for (handler in currentTriggers!!) {
                handler.scheduleContentTime()
            }
        }
    }

    /**
     * The DialoguePlayer is created once and restarted with the given file each time.
     */
    private fun setCurrentVideo(path: String, key: String, file: String) {
        LogUtils.logInfo("设置当前视频数据:$path")
        currentPath = path
        if (videoLoader == null) {
            videoLoader = DialoguePlayer(sceneManager, this)
        }
        videoLoader?.start(
            ContentType.VIDEO.value,
            ini.id,
            file
        )
    }

    /**
     * Handles the end of a pass for whichever wrapper is active; any code other than the finish
     * code counts repeats and drives switching, while finish codes force a return to main.
     */
    fun onVideoFinished(videoIndex: Int) {
        var actionCompleted: CombineVideoElement? = mainVideo
        if (isSwitching) {
            actionCompleted = switchVideo
        }
        val playEnd = actionCompleted?.onVideoFinished(videoIndex)
        val finishCode = GameConfig.finishCode()
        if (playEnd == null || playEnd != finishCode) {
            val repeatCode = GameConfig.repeatCode()
            if (playEnd != null && playEnd == repeatCode) {
                priority++
            }
            nearEndHandled = false
            val msg = StringBuilder()
            if (!isSwitching) {
                if (spec?.type == PlayMode.PLAYNUM) {
                    if (priority >= spec!!.playNum) {
                        playExit()
                        return
                    }
                }
                // With no queued switch the main video simply keeps looping.
                if (!pendingSwitch) {
                    return
                }
                // The queued switch becomes active: looping back on, counters reset and the change
                // section loaded, so the segment's passes are counted from zero.
                view?.setLoop(true)
                setCurrentVideo(nextPath, nextChooseKey, nextFile)
                pendingSwitch = false
                isSwitching = true
                priority = 0
                currentTriggers = triggersByKey[currentKey]
                switchPlayTimes = segmentPlayCount
                currentChange = ResManager.iniManager?.getValue(
                    currentKey,
                    IniVideoChange::class.java
                )
                switchVideo?.init(nextPath)
                msg.append("视频预加载切换开始").append(nextPath).append("===next:")
                    .append(
                        view?.getPathByIndex(videoIndex + 1)
                    )
            } else {
                if (currentChange == null) {
                    return
                }
                LogUtils.logInfo("切换视频播放次数:" + priority + "==" + switchPlayTimes)
                // With switchPlayTimes 2, the first repeat gives priority 1 and returns; the
                // second gives 2 and goes on.
                if (priority < switchPlayTimes) {
                    return
                }
                priority = 0
                // A section with playEnd not 0 ends the scene instead of returning to the main
                // video.
                if (currentChange == null || currentChange!!.playEnd != 0) {
                    playExit()
                    return
                }
                view?.setLoop(true)
                // ProgressListener already moved the main video back in, so only current video
                // data is updated here.
                backToMain(false)
                actionCompleted?.removeUnloaded(loadedPaths)
                msg.append("切换视频返回主视频").append("==").append(nextPath)
                    .append("===next:")
                    .append(
                        view?.getPathByIndex(videoIndex + 1)
                    )
            }
            LogUtils.logInfo(msg.toString())
        } else if (++repeatCount > 1) {
            repeatCount = 0
            priority = 0
            backToMain(true)
            actionCompleted?.removeUnloaded(loadedPaths)
            LogUtils.logInfo("强制切换视频返回主视频==")
        }
    }

    public override fun onMessage(msg: TriggerMessage) {
        // 第一个处理了消息的触发器结束分发
        for (entry in triggersByKey.entries) {
            for (handler in entry.value) {
                if (handler.matchesMessage(msg)) {
                    return
                }
            }
        }
    }

    /**
     * Opening content is picked before paths are gathered, so its new paths come first in
     * allPaths, followed by loadedPaths, which loadChangeTriggers fills with changeType 0 segment
     * paths.
     */
    public override fun onEnter() {
        positionInfo = Utils.parsePoint(ini.pos)
        if (sceneManager != null) {
            val sceneConfig = sceneManager.sceneConfig
            if (sceneConfig != null && sceneConfig.needsBaseRefresh) {
                openContent()
            }
        }
        val allPaths: MutableList<String> = ArrayList()
        if (openContent != null) {
            allPaths.addAll(parsePaths(openContent!!.getPath()))
        }
        mainRes = ini.res
        collectPaths(mainRes)
        loadChangeTriggers()
        initExtras()
        allPaths.addAll(loadedPaths)
        view = VideoElement2(
            sceneManager,
            allPaths,
            positionInfo!!.x,
            positionInfo!!.y,
            ini.layer.toFloat() / GameConfig.layerScale(),
            ini.isLoop > 0,
            true,
            object : PreparedListener {
                // Starts the scene once the view is prepared and, with opening content, creates
                // its dialogue group.
                override fun onPrepared(videoIndex: Int) {
                    start()
                    if (openContent != null) {
                        dialogueTrigger = DialogueGroup(sceneManager, openContent!!.getDialogueId())
                    }
                }
            },
            progressListener,
            finishListener
        )
        view?.setVideoEventListener(loopListener)
        // create runs through the main dispatcher instead of inline; the wrappers below are built
        // from the view right away.
        GlobalScope.launch(Dispatchers.Main) { view?.create() }
        mainVideo = CombineVideoElement(view!!, mainRes)
        var first: String
        if (openContent != null) {
            switchVideo = CombineVideoElement(view!!, openContent!!.getPath())
            first = openContent!!.getPath()
        } else {
            switchVideo = CombineVideoElement(view!!, "")
            first = mainRes
        }
        // The first current video is the opening content when present, else the main resource.
        setCurrentVideo(first, key, ini.res)
    }

    override fun loadConfig() {
        config.actionId = ini.id
        config.type = ContentType.VIDEO.value
        config.deadDisappearParam = ini.deadDisappearParam
        config.playParam = ini.deadParam
        config.exitParam = ini.exitScene.toString()
        config.delayTime = ini.delayTime
        config.appearParam = ini.appearParam
        config.layer = ini.layer
    }

    /**
     * Cancels the scene timers, every trigger's timers, the dialogue player and any dialogue group
     * before the base class tears down.
     */
    public override fun destroy(immediate: Boolean) {
        sceneManager!!.timerManager.cancel(timeStamp)
        sceneManager!!.timerManager.cancel(pendingSeekTime)
        for (handlers in triggersByKey.values) {
            for (handler in handlers) {
                handler.cancelTimers()
            }
        }
        if (videoLoader != null) {
            videoLoader!!.stop(immediate)
        }
        if (dialogueTrigger != null) {
            dialogueTrigger!!.stopAll()
        }
        super.destroy(immediate)
    }

    /**
     * Accessors letting ProgressListener and other classes read and clear the switching state.
     */
    fun getOpenContentEnded(): Boolean {
        return openContentEnded
    }

    fun setOpenContentEnded(value: Boolean) {
        openContentEnded = value
    }

    fun getOpenContent(): ContentChoice? {
        return openContent
    }

    fun getCurrentChange(): IniVideoChange? {
        return currentChange
    }

    fun getPendingSwitch(): Boolean {
        return pendingSwitch
    }

    fun isSwitching(): Boolean {
        return isSwitching
    }

    /**
     * Returns the map itself, so changes made by a caller affect this instance.
     */
    fun getTriggersByKey(): MutableMap<String, ArrayList<TriggerHandler>> {
        return triggersByKey
    }

    fun getSwitchVideo(): CombineVideoElement? {
        return switchVideo
    }

    fun getMainVideo(): CombineVideoElement? {
        return mainVideo
    }

    fun getSwitchPlayTimes(): Int {
        return switchPlayTimes
    }

    fun setDialogueTrigger(value: DialogueGroup?) {
        dialogueTrigger = value
    }
}
