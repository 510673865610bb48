/*
 * Splits a content string into timed segments and shows them one after another in one dialogue
 * box, made of a frame image, an optional head image and a text element. The constructor parses
 * the segments and fixes the position, font size and frame image from the frame type. It then
 * shows the first segment. Each shown segment schedules a timer whose callback either shows the
 * next segment or calls end. The elements are created for the first segment and reused for later
 * ones, and end cancels the timers and deletes all three.
 */
package app.scene2

import app.render.element.ImageElement
import app.render.element.TextElement
import app.scene.Utils
import app.scene.Utils.Point2
import app.scene3.SceneManager
import app.util2.LogUtils
import app.util2.TextUtils2
import app.config.GameConfig

 /**
     * 展示普通对话
     */
    class ContentDialogue(
        sceneManager: SceneManager, sContent: String,
        xOffset: Float, yOffset: Float,
        offsetPos: String, types: Int, appearType: Int
    ) {
        private val sceneManager: SceneManager
        private val content: String
        private var frameSprite: ImageElement? = null//框
        private var headSprite: ImageElement? = null//头像
        private var contentText: TextElement? = null//文字
        /**
         * Parsed from offsetPos; frame type 0 overwrites both coordinates, other types shift it by
         * the constructor offsets.
         */
        private var position: Point2? = null
        private var screenScale: Float = 0F
        private val frameType: Int // 边框类型 0固定位置展示、其他相对当前位置偏移
        private val appearType: Int // 显示类型
        var tag = "ContentDialogueX"
            private set

        private var fontSize: Int = 0 //字符大小
        private var textOffset: Int = 0 //字符位置偏移
        /**
         * Index into segments of the segment on screen; only onSegmentFinished advances it.
         */
        private var showIndex = 0
        /**
         * Id of the timer pending for the current segment, kept so end can cancel it before it
         * fires.
         */
        private var nextTimer: Long = 0
        private var timerId: Long = 0
        private var finished = false

        /**
         * Filled once by parseSegments and read by index in showSegment and onSegmentFinished.
         */
        private val segments = mutableListOf<ContentSegment>()

        /**
         * Added to the measured text width to size the frame and to place the head, so the box is
         * always wider than its text.
         */
        private val boxWidth = 146
        /**
         * Also used as the head's inset from the box's left edge and as the text's shift to the
         * right when a head is shown.
         */
        private val headHeight = 41

        init {
            this.sceneManager = sceneManager
            this.content = sContent
            this.frameType = types
            this.appearType = appearType
            // Must run before showSegment below, which indexes into segments.
            parseSegments()
            // 计算位置和大小
            this.position = Utils.parsePoint(offsetPos)
            this.screenScale = GameConfig.dialogueLayer()
            // Type 0 ignores the parsed position and pins the box at x 0 and a fixed height: with
            // designHeight 1920, y = -960 + 357 = -603.
            if (frameType == 0) {
                this.position?.x = 0F
                this.position?.y = (-sceneManager.designHeight / 2 + 357F)
                this.fontSize = (65)
                this.textOffset = (0)
                if (frameSprite == null) {
                    frameSprite = ImageElement(sceneManager,"frame.png", position!!.x, position!!.y, screenScale)
                }
            } else {
                // Other types keep the parsed point shifted by the offsets and use the larger
                // frame image with a smaller font.
                this.position?.let { it.x += xOffset }
                this.position?.let { it.y += yOffset }
                this.fontSize = (45)
                this.textOffset = (0)
                if (frameSprite == null) {
                    frameSprite = ImageElement(sceneManager,"bigdialogue.png", position!!.x, position!!.y, screenScale)
                }
            }
            // Showing the first segment also schedules the timer that drives the rest of the
            // sequence.
            showSegment()
        }

        /**
         * duration is in milliseconds; an empty headSrc means no head image.
         */
        class ContentSegment(val txt: String, val duration: Long, val headSrc: String)

        /**
         * With an empty headSrc it returns at once, so a head sprite from an earlier segment is
         * left as it was. Otherwise it creates the sprite once, and on later calls swaps the image
         * and moves only its x.
         */
        private fun showHead(headSrc: String, textWidth: Float) {
            if (TextUtils2.isEmpty(headSrc)) {
                return
            }
            /**
             * Head sits at the box's left edge, taking the box as centred at 0: textWidth 300
             * gives -(300 + 146) / 2 + 41 = -182.
             */
            val x = -(textWidth + boxWidth) / 2 + headHeight
            if (this.headSprite == null) {
                val src = Utils.resolveWallpaperFile(headSrc)
                this.headSprite =
                    ImageElement(
                        sceneManager,
                        src,
                        x,
                        position!!.y + 10,
                        screenScale
                    )
            } else {
                this.headSprite?.setImagePath(Utils.resolveWallpaperFile(headSrc))
                this.headSprite?.setPosition(x, headSprite!!.y)
            }
        }


        /**
         * Format is segments separated by '|', each "text;seconds;head". For example
         * "Hi;1.5;a.png|Bye" gives ("Hi", 1500, "a.png") and ("Bye", 3000, ""). A non-numeric time
         * makes toFloat throw, and an empty content string still gives one empty segment.
         */
        private fun parseSegments() {
            val paramArray = content.split("|")
            for (param in paramArray) {
                val textAndTime = param.split(";")
                val time = if (textAndTime.size > 1) textAndTime[1].toFloat() * 1000 else 3000F
                val headSrc = if (textAndTime.size > 2) textAndTime[2] else ""
                segments.add(ContentSegment(textAndTime[0], time.toLong(), headSrc))
            }
        }

        private fun showSegment() {
            // Out-of-range index logs and returns without scheduling a timer, so the sequence
            // stops here.
            if (showIndex >= segments.size) {
                LogUtils.logDebugTagged(
                    tag,
                    "showIndex > showParamList.size:${showIndex},${segments.size}"
                )
                return
            }
            val segment = segments[showIndex]
            // Horizontal room for the head: 41 when this segment has one, otherwise 0.
            var param = 0
            if (!TextUtils2.isEmpty(segment.headSrc)) {
                param = headHeight
            }
            // The first call creates the text element; later calls only replace its text.
            if (contentText == null) {
                // Type 0 wraps at the screen width, aligns the text and logs the measured size;
                // other types wrap at 500 and get no listener.
                if (frameType == 0) {
                    this.contentText = TextElement(
                        sceneManager,
                        segment.txt,
                        sceneManager.screenWidth,
                        position!!.x + param,
                        position!!.y - 53,
                        screenScale,
                        textOffset,
                        fontSize,
                        object : fenlanex.TextElement.MeasureListener {
                            override fun onMeasured(textWidth: Float, textHeight: Float) {
                                LogUtils.logInfoTagged(
                                    this@ContentDialogue.tag,
                                    "ContentDialogueX onTextSizeCalculated=$textWidth,,$textHeight"
                                )
                            }
                        })
                    contentText!!.getContent()?.setAlignment(1)
                } else {
                    this.contentText = TextElement(
                        sceneManager,
                        segment.txt,
                        500,
                        position!!.x,
                        position!!.y - 30,
                        GameConfig.dialogueLayer(),
                        textOffset,
                        fontSize
                    )
                }
                // The appear animation plays only when the text element is created, not when its
                // text changes.
                contentText?.playAnimation(appearType)
                contentText?.setPosition(position!!.x + param, this.contentText!!.y)
            } else {
                contentText?.setText(segment.txt, true)
                // Type 0 reapplies the head shift each time because the next segment may differ in
                // whether it has a head; other types keep the text where it was.
                if (frameType == 0) {
                    contentText?.setPosition(position!!.x + param, this.contentText!!.y)
                }
            }
            // The measured width drives both the head position and the frame width.
            val textWidth = sceneManager.measureTextWidth(segment.txt, fontSize.toFloat())
            showHead(segment.headSrc, textWidth)
            // Only the width scales: textWidth 300 gives (300 + 146) / 1002 ≈ 0.445, and the
            // height stays 1.
            frameSprite?.setScale((textWidth + boxWidth) / 1002, 1F)
            // Type 2 fades frame and head in, and type 3 grows the frame and fades the head, both
            // over 200 ms and again for every segment; the head may be null.
            when (appearType) {
                2 -> {
                    frameSprite?.tweenAlpha(0f, 1f, 200)
                    headSprite?.tweenAlpha(0f, 1f, 200)
                }
                3 -> {
                    frameSprite?.tweenScale(0f, 1f, 200)
                    headSprite?.tweenAlpha(0f, 1f, 200)
                }
                else -> {}
            }
            // After this segment's duration the callback advances to the next segment or ends the
            // dialogue.
            nextTimer = sceneManager.timerManager.schedule(
                segments[showIndex].duration,
                false
            ) {
                    onSegmentFinished(
                        this
                    )
                }
        }

        /**
         * Increments first, so the check below tests whether the segment just shown was the last
         * one.
         */
        private fun onSegmentFinished(dialogue: ContentDialogue) {
            dialogue.showIndex++
            LogUtils.logInfoTagged(
                dialogue.tag,
                "播放完文本下一条：" + dialogue.showIndex + "," + dialogue.segments.size
            )
            if (dialogue.showIndex >= dialogue.segments.size) {
                dialogue.end()
            } else {
                dialogue.showSegment()
            }
        }

        /**
         * Can be called before all segments have played. Cancelling the timers first keeps a
         * pending callback from running on deleted elements.
         */
        fun end() {
            finished = true
            sceneManager.timerManager.cancel(this.timerId)
            sceneManager.timerManager.cancel(this.nextTimer)
            frameSprite?.delete()
            headSprite?.delete()
            contentText?.delete()
        }

    }
