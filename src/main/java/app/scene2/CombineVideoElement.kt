/*
 * Plays a sequence of video segments through one VideoElement2, repeating each segment a set
 * number of times. init parses a comma list into segments and a path-to-index map, and start plays
 * the first segment. Near the end of each play, onPlayProgress decides whether to keep looping or
 * to preload the next segment with moveVideo. onVideoFinished then counts the play and advances
 * currentIndex. The finished flag limits the near-end check to once per play, and onVideoFinished
 * clears it. Every outcome is returned as a GameConfig result code.
 */
package app.scene2

import app.config.GameConfig
import app.render.element.VideoElement2
import app.scene.Utils
import app.util2.LogUtils
import app.util2.TextUtils2

class CombineVideoElement(
    private val videoElement: VideoElement2,
    sParam: String
) {
    class VideoSegment(val path: String, val repeatCount: Int)

    private val tag = "CombineVideo"

    private val segments = ArrayList<VideoSegment>()
    private val indexByPath = mutableMapOf<String, Int>()

    private var currentIndex = 0
    private var playCount = 0
    private var finished = false

    init {
        init(sParam)
    }

    /**
     * Removes every segment path that is absent from unloadRes; paths listed in unloadRes are left
     * in the video element.
     */
    fun removeUnloaded(unloadRes: List<String>) {
        segments.forEach {
            if (!unloadRes.contains(it.path)) {
                videoElement.removeVideo(it.path)
            }
        }
    }

    fun getFirstPath(): String {
        if (segments.size == 0)
            return ""
        return segments[0].path
    }

    /**
     * Resets an out-of-range index to 0, so callers such as switchSegment never index past the
     * list.
     */
    fun getCurrentIndex(): Int {
        if (currentIndex >= segments.size) {
            currentIndex = 0;
        }
        return currentIndex
    }

    /**
     * A finished path that is not a known segment returns resultNone without counting. Otherwise
     * the play is counted; for example, with repeatCount 2, the second finish on the last segment
     * resets the state and returns resultEnd.
     */
    fun onVideoFinished(index: Int): Int {
        finished = false
        val src = videoElement.getPathByIndex(index)
        if (indexByPath[src] == null) {
            logState("video play finish nat same,src=${src}")
            return GameConfig.resultNone()
        }
        videoElement.setLoop(true)
        playCount++
        if (playCount >= segments[currentIndex].repeatCount) {
            if (currentIndex >= segments.size - 1) {
                reset()
                return GameConfig.resultEnd()
            } else {
                currentIndex++
                playCount = 0
            }
        }
        return GameConfig.resultContinue()
    }

    fun onPlayProgress(index: Int, pos: Long, duration: Long): Int {
        val src = videoElement.getPathByIndex(index)
        if (segments.size <= currentIndex) {
            LogUtils.logInfoTagged(tag, "videolist size less:" + segments.size + "," + currentIndex)
            return GameConfig.resultNone()
        }
        if (segments[currentIndex].path != src) {
            logState("video play progress nat same,src=$src")
            return GameConfig.resultNone()
        }
        val segmentIndex = currentIndex
        // If preEndMillis() were 1500 and duration 10000, this would fire once pos passes 8500.
        // plays adds 1 because onVideoFinished has not yet counted the play that is ending.
        if (!finished && pos > duration - GameConfig.preEndMillis()) {
            finished = true
            val plays = playCount + 1
            LogUtils.logInfoTagged(tag, "组合视频播放完一次结束前1.5秒判断:" + plays + "," + segments[segmentIndex].repeatCount)
            if (plays >= segments[segmentIndex].repeatCount) {
                if (segmentIndex >= segments.size - 1) {
                    return GameConfig.resultAllDone()
                } else {
                    // Loads the next segment in place of the current one. Looping is turned off
                    // only when the move succeeds, so a failed move keeps the current segment
                    // looping.
                    val ret = videoElement.moveVideo(segments[segmentIndex + 1].path, segments[segmentIndex].path)
                    videoElement.setLoop(!ret)
                }
            } else {
                videoElement.setLoop(true)
            }
        }
        return GameConfig.resultContinue()
    }

    fun start(): Boolean {
        if (segments.size <= 0) {
            LogUtils.logInfoTagged(tag, "play list is null")
            return false
        }
        return videoElement.playVideo(segments[0].path)
    }

    fun switchSegment() {
        // Moves from the first segment's path to the current segment's path, and turns looping off
        // only if that move succeeds.
        val move = videoElement.moveVideo(segments[0].path, segments[this.getCurrentIndex()].path)
        videoElement.setLoop(!move)
    }

    fun reset() {
        currentIndex = 0
        playCount = 0
    }

    fun logState(text: String) {
        var state = text
        state += "==当前组合视频：index=$currentIndex,路径:"
        segments.forEach {
            state += it.path + ","
        }
        LogUtils.logInfoTagged(tag, state)
    }

    fun init(sParam: String) {
        segments.clear()
        indexByPath.clear()
        currentIndex = 0
        playCount = 0
        finished = false
        LogUtils.logInfoTagged(tag, "combineVideo init = $sParam")
        if (TextUtils2.isEmpty(sParam)) {
            LogUtils.logInfoTagged(tag, "init param empty")
            return
        }
        // Parameter is a list of "path,repeatCount" pairs
        val vSts = sParam.split(",")
        var i = 0
        while (i < vSts.size) {
            var rep = 1
            if (i + 1 < vSts.size)
                rep = vSts[i + 1].toInt()
            val file = Utils.resolveSceneFile(vSts[i])
            segments.add(VideoSegment(file, rep))
            indexByPath[file] = segments.size - 1
            i += 2
        }
    }
}
