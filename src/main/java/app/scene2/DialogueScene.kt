/*
 * Shows a timed sequence of dialogue lines over a framed backdrop, then fades or removes them.
 * Construction runs init, which copies the ini bean into the shared config and calls onEnter,
 * either at once or after a random delay. onEnter loads one randomly chosen script, places the
 * frame and text according to the bean's type, and hands off to showNextLine. showNextLine chains
 * itself through the timer manager, one timer per line, until the index passes the last line and
 * playExit runs. The pending line timer handle is kept so destroy can cancel it along with the
 * frame sprite.
 */
package app.scene2

import fenlanex.GradientElement
import app.animation.BaseAnimator
import app.render.element.ImageElement
import app.render.element.TextElement
import app.scene.Utils
import app.scene3.SceneManager
import app.util2.TextUtils2
import app.wallpaper.scene.EmptyAnimatorListener
import app.config.ContentType
import app.config.GameConfig
import com.wx.desktop.renderdesignconfig.ini.bean.IniSceneDialogue

/**
 * onEnter and showNextLine both branch on iniBean.type. Type 0 gives a full-screen-width, centred
 * caption at x 0, y -designHeight/2 + 300 with font size 80. Any other type gives a 500-wide box
 * at the configured offset with font size 45.
 */
class DialogueScene(
    sceneManager: SceneManager,
    private val iniBean : IniSceneDialogue,
    key: String
) : TimedScene<fenlanex.TextElement, TextElement>(sceneManager, key) {

    /**
     * Filled by loadLines in onEnter; each entry holds the text and how long, in milliseconds, it
     * stays before the next one.
     */
    private val lines : MutableList<DialogueLine> = ArrayList()
    private var fontSize = 0
    private var textColor = 0
    private var frameSprite : ImageElement? = null
    /**
     * Index into lines of the line on screen; the line timer increments it, and reaching
     * lines.size triggers playExit.
     */
    private var lineIndex = 0
    private var position : Utils.Point2? = null
    /**
     * Layer divided by the global layer scale, e.g. layer 4 with a global scale of 2 gives 2.
     */
    private var layerScale = 0f
    /**
     * Handle of the pending line timer, cancelled in destroy so no callback fires after teardown.
     */
    private var nextTimer : Long = 0

    // The dialogue starts as soon as it is constructed
    init {
        // Runs during construction, so onEnter may run before the constructor returns when the
        // delay is zero; the properties above are already initialised because they are declared
        // before this block.
        init()
    }

    /**
     * Left empty, so the frame's load callback does nothing here, and the base class's TIME timer
     * and its line, position and enter actions are never applied.
     */
    override fun start() {

    }

    override fun onEnter() {
        loadLines()
        position = Utils.parsePoint(iniBean.offsetPos)
        layerScale = iniBean.layer / GameConfig.layerScale()
        if (iniBean.type == 0) {
            // Type 0 ignores the configured offset for both the text and the frame.
            position?.x = 0f
            position?.y = -sceneManager.designHeight / 2 + 300f
            fontSize = 80
            textColor = 0xFFFFFF
            if (frameSprite == null) {
                frameSprite = ImageElement(
                    sceneManager,
                    "frame.png",
                    position!!.x, position!!.y,
                    layerScale
                )
            }
        } else {
            fontSize = 45
            textColor = 0
            if (frameSprite == null) {
                frameSprite = ImageElement(
                    sceneManager,
                    "bigdialogue.png",
                    position!!.x, position!!.y,
                    layerScale
                )
            }
        }
        frameSprite?.setOnLoadListener(object : GradientElement.Listener{
            override fun onReady() {
                start()
            }
        })
        // Runs right away, without waiting for the frame to load.
        showNextLine()
    }

    private fun showNextLine() {
        // The first call builds the text element; later calls only replace its text, so width,
        // alignment and the intro animation are set once.
        if (null == view) {
            when (iniBean.type) {
                0 -> {
                    view = TextElement(
                        sceneManager,
                        lines[lineIndex].text,
                        sceneManager.screenWidth,
                        position!!.x,
                        position!!.y,
                        layerScale,
                        textColor,
                        fontSize
                    )
                    view?.getContent()?.setAlignment(1)
                }
                else -> {
                    view = TextElement(
                        sceneManager,
                        lines[lineIndex].text,
                        500,
                        position!!.x,
                        position!!.y,
                        iniBean.layer / GameConfig.layerScale(),
                        textColor,
                        fontSize
                    )
                }
            }
            view?.playAnimation(1)
        } else {
            view?.setText(lines[lineIndex].text,true)
        }
        // Advance to the next line after this one's display time, or exit after the last
        nextTimer = sceneManager.timerManager.schedule(lines[lineIndex].delay,false, callback =  {
            lineIndex += 1
            when {
                lineIndex >= lines.size -> playExit()
                else -> showNextLine()
            }
        })
    }

    /**
     * Unlike the base version, the second field is read as a whole number of milliseconds, e.g.
     * "2,800" fades over 800. The frame fades over the same time, but only the end of the text's
     * fade calls destroy.
     */
    override fun playExit() {
        if (TextUtils2.isEmptyText(config.deadDisappearParam)) {
            destroy()
            return
        }
        val exitParams = config.deadDisappearParam.split(",")
        when (exitParams[0].toInt()) {
            2 -> {
                view?.tweenAlpha(view!!.getAlpha(),0f,exitParams[1].toInt(),null,
                    object : EmptyAnimatorListener() {
                        override fun onAnimationEnd(animator: BaseAnimator) {
                            destroy()
                        }
                    })
                frameSprite?.tweenAlpha(frameSprite!!.getAlpha(),0f,exitParams[1].toInt())
            }
            else -> destroy()
        }
    }

    override fun destroy(force: Boolean) {
        // Cancelled first so a line timer cannot call showNextLine on a deleted view; the frame is
        // deleted after the base class hides and deletes the text.
        sceneManager.timerManager.cancel(nextTimer)
        super.destroy(force)
        frameSprite?.delete()
    }

    // Picks one of the non-empty texts at random; each is "line,seconds|line,seconds|..."
    private fun loadLines() {
        val content = ArrayList<String>()
        if (!TextUtils2.isEmptyText(iniBean.text1)) {
            content.add(iniBean.text1)
        }
        if (!TextUtils2.isEmptyText(iniBean.text2)) {
            content.add(iniBean.text2)
        }
        if (!TextUtils2.isEmptyText(iniBean.text3)) {
            content.add(iniBean.text3)
        }
        // If all three texts are empty, lines stays empty and the first lines[lineIndex] in
        // showNextLine throws.
        if (content.size > 0) {
            val arr = content[Utils.randomInRange(0, content.size - 1)].split("|")
            for (i in 0 until arr.size) {
                val itemInfo = arr[i].split(",")
                // E.g. "Hi,1.5|Bye,2" gives two lines shown for 1500 and 2000 ms; an entry without
                // a comma throws.
                lines.add(DialogueLine(itemInfo[0],(itemInfo[1].toFloat() * 1000).toLong()))
            }
        }
    }

    /**
     * Same sequence as the base init. Here spec always parses an empty playParam, because
     * loadConfig leaves it unset, so its mode is PlayMode.NONE.
     */
    override fun init() {
        loadConfig()
        spec = ActionSpec(config.playParam)
        val delay = Utils.randomFromRange(config.delayTime)
        if (delay > 0) {
            delayTimer = sceneManager.timerManager.schedule(delay.toLong(), false, callback = { onEnter() })
        } else {
            onEnter()
        }
    }

    /**
     * Only these fields are copied; playParam, lineParam, positionParam and actionKind keep their
     * defaults.
     */
    override fun loadConfig() {
        config.actionId = iniBean.id
        config.type = ContentType.DIALOGUE.value
        config.deadDisappearParam = iniBean.deadDisappearParam
        config.delayTime = iniBean.delayTime
        config.appearParam = iniBean.appearParam
        config.layer = iniBean.layer
    }

    /**
     * delay is in milliseconds, converted from seconds in loadLines.
     */
    class DialogueLine (val text: String, val delay: Long)
}
