/*
 * Holds the state one scene shares: screen size and the scale from the design size, added elements
 * keyed by createTime with their text keys, animators, timers, cipher strings and a typeface for
 * measuring text. add and remove calls update local bookkeeping and pass the sprite or animator on
 * to elementManager when it exists. Init schedules dispatchTimers on taskScheduler, so
 * timerManager's tasks fire from that scheduler's ticks, and sends TBLPlayer's global logging
 * through LogUtils. pause and resume fan out to each element, then to taskScheduler, then to
 * elementManager, and destroy stops the scheduler and clears timers and textureCache.
 */
package app.scene3

import fenlanex.Sprite
import app.animation.BaseAnimator
import app.render.element.SceneElement
import app.scene.Scene
import app.scene.Utils
import app.util2.LogUtils
import app.wallpaper.scene.SceneRegistry
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import com.oplus.tblplayer.TBLPlayerManager
import com.oplus.tblplayer.config.GlobalsConfig
import com.oplus.tblplayer.logger.ILoggerAdapter
import java.util.concurrent.ConcurrentHashMap
import app.event.EventBus
import task.TaskScheduler
import element.ElementListener

/**
 * 场景资源管理容器
 */
class SceneManager(val context: Context, val designWidth: Int, val designHeight: Int) {
    var timestamp = 0L //当前对应时间戳

    var screenWidth = 0
        private set
    var screenHeight = 0
        private set
    var isSizeReady = false
        private set
    var sceneConfig: Scene? = null
    private var paused = false
    var isDestroyed: Boolean = false
        private set
    var tag = "SceneManager"
        private set
    /**
     * Keyed by createTime, so two elements with the same createTime keep only the later one; the
     * concurrent map lets pause and resume iterate while elements are added or removed.
     */
    private val elements = ConcurrentHashMap<Long, SceneElement<Sprite>>()
    /**
     * A set of element texts: elements that share a text share one entry, and removing any of them
     * drops it.
     */
    private val elementKeys = HashSet<String>()
    private val animators = ArrayList<BaseAnimator>()
    var scale = 1f
        private set

    val timerManager = TimerManager()

    val textureCache = EventBus()

    var aesKey: String = ""
        private set
    var aesIv: String = ""
        private set
    val cipherTransformation: String = "AES/CBC/PKCS7Padding"
    val typeface: Typeface

    val elementManager: ElementListener?

    private val sceneHelper: SceneRegistry

    private val taskScheduler: TaskScheduler

    init {
        LogUtils.logInfoTagged(tag, "APP_JANKY init----------")
        var start = System.currentTimeMillis()
        typeface = Typeface.DEFAULT
        elementManager = ElementListener.getInstance(context)
        sceneHelper = SceneRegistry(this)
        taskScheduler = TaskScheduler(context)
        // dispatchTimers is the step that runs timerManager's expired tasks, so timers only
        // advance while this scheduled task runs and the scheduler is not paused.
        taskScheduler.schedule(16, true) {
            dispatchTimers()
        }
        LogUtils.logTagged(
            tag, "APP_JANKY init: METHOD_COST=" + (System.currentTimeMillis() - start)
        )

        TBLPlayerManager.initGlobals(
            context, GlobalsConfig.Builder(context)
                .addLoggerAdapter(object : ILoggerAdapter {
                    // Every level is accepted, and println forwards the message under this
                    // manager's tag with the player's own tag in the text.
                    override fun isLoggable(level: Int): Boolean {
                        return true
                    }

                    override fun println(level: Int, tag: String?, msg: String): Int {
                        LogUtils.logTagged(
                            this@SceneManager.tag,
                            "TBLPlayer:" + tag + " msg=" + msg
                        )
                        return 0
                    }
                }).build()
        )
    }

    fun removeAnimator(animator: BaseAnimator) {
        animators.remove(animator)
        elementManager?.removeAnimator(animator)
    }

    fun <T : Sprite> removeElement(element: SceneElement<T>) {
        LogUtils.logInfo("场景removeElement=" + element.path)
        // An element whose content is null is still removed from the map and key set; only the
        // sprite removal is skipped.
        if (element.getContent() != null) {
            elementManager?.removeSprite(element.getContent()!!.spriteId)
        }
        elements.remove(element.createTime)
        elementKeys.remove(element.text)
    }

    fun resume() {
        paused = false
        LogUtils.logInfo("场景resume===============")
        for (entry in elements.entries) {
            val element = entry.value
            LogUtils.logInfo("场景resume:" + element.path)
            element.resume()
        }

        taskScheduler.resume()
        elementManager?.resume()
    }


    fun setScreenSize(screenWidth: Int, screenHeight: Int) {
        this.screenWidth = screenWidth
        this.screenHeight = screenHeight
        // 不在指定尺寸范围(高2340-2413, 宽1080-1317)内时重新计算缩放
        if (!(2340 <= screenHeight && screenHeight < 2413 && 1080 <= screenWidth && screenWidth < 1317)) {
            val ratio = screenHeight * 1.0f / screenWidth
            if (ratio >= 1.777) {
                scale = screenHeight * 1.0f / designHeight
            } else {
                scale = screenWidth * 1.0f / designWidth
            }
        }
        // Set even when scale was left unchanged, so it only marks that a size was given.
        isSizeReady = true
    }

    fun setCipherKeys(key: String, iv: String) {
        aesKey = key
        aesIv = iv
    }

    fun dispatchTimers() {
        this.timerManager.dispatchExpired()
    }

    fun addAnimator(animator: BaseAnimator) {
        animators.add(animator)
        elementManager?.addAnimator(animator)
    }


    fun <T : Sprite> addElement(element: SceneElement<T>) {
        LogUtils.logInfo("场景addElement=" + element.path)
        // The element's content must be non-null here; otherwise the call throws before the
        // element is recorded.
        elementManager?.addSprite(element.getContent()!!)
        elements[element.createTime] = Utils.unsafeCast(element)
        elementKeys.add(element.text)

    }

    /**
     * Element ids are read as "prefix:name" and compared by the part after the first colon, so
     * "a:b:c" uses "b" and ids without a colon are kept. Only elementManager's sprites are
     * removed; elements and elementKeys are not touched.
     */
    fun removeUnusedElements(list: HashSet<String>) {
        val elements = elementManager?.getElementIds()
        elements?.apply {
            for (element in elements) {
                val parts = element.split(":")
                if (parts.size > 1 && !list.contains(parts[1])) {
                    LogUtils.logInfo("remove unused element:" + parts[1])
                    this@SceneManager.elementManager?.removeSprite(parts[1])
                }
            }
        }
    }


    /**
     * Elements and animators are left in place, so isDestroyed is the flag other code can check.
     */
    fun destroy() {
        LogUtils.logInfoTagged(this.tag, "destroy==")
        this.isDestroyed = true

        this.taskScheduler.destroy()

        this.timerManager.clear()
        this.textureCache.clear()

    }

    fun measureTextWidth(txt: String, textSize: Float): Float {
        // A new Paint is made on each call with the scene typeface, so the result depends only on
        // txt and textSize.
        val paint = Paint()
        paint.typeface = this.typeface
        paint.textSize = textSize
        return paint.measureText(txt)
    }

    fun pause() {
        paused = true
        LogUtils.logInfo("场景pause=================")
        for (entry in elements.entries) {
            val element = entry.value
            LogUtils.logInfo("场景pause:" + element.path)
            element.pause()
        }

        taskScheduler.pause()
        elementManager?.pause()
    }


}
