/*
 * Shows one timed open dialogue described by an ini entry. Construction schedules a delay timer.
 * When it fires, showDialogue builds the frame and text, and a life timer is scheduled. When that
 * timer fires, the dialogue removes itself from its DialogueGroup and disposes. dispose runs once
 * and cancels both timers, so disposing early stops any pending callback.
 */
package app.scene2

import android.view.animation.DecelerateInterpolator
import app.render.element.ImageElement
import app.render.element.TextElement
import app.scene.DialogueGroup
import app.scene.ResManager
import app.scene3.SceneManager
import app.util2.LogUtils
import app.config.GameConfig
import com.wx.desktop.renderdesignconfig.ini.bean.IniDialogueFrame
import com.wx.desktop.renderdesignconfig.ini.bean.IniOpenDialogue

 class OpenDialogue(sceneManager: SceneManager,
        dialogueManager: DialogueGroup,
        ini: IniOpenDialogue
    ) {
        val sceneManager: SceneManager
        private val dialogueManager: DialogueGroup
        private var frameSprite: ImageElement? = null
        private var textView: TextElement? = null
        /**
         * Used both as the font size and, times 9, as the text wrap width of 432.
         */
        private val lineHeight: Int = 48

        val ini: IniOpenDialogue

        /**
         * Timer ids kept so dispose can cancel whichever is pending; lifeTimer stays 0 until the
         * delay has ended.
         */
        private var delayTimer: Long = 0
        private var lifeTimer: Long = 0

        init {
            this.sceneManager = sceneManager
            this.dialogueManager = dialogueManager
            this.ini = ini
            if (this.sceneManager != null) {
                delayTimer = this.sceneManager.timerManager
                    .scheduleOnce(this.ini.getDelayTime().toLong()) { onDelayEnd(this) }
            }
        }

        /**
         * Guards dispose, which onLifeEnd calls and which may also be called from outside.
         */
        private var disposed = false // 标记是否已释放

        fun dispose() {
            // 防止重复释放
            if (disposed) return
            disposed = true

            // 取消定时器（只取消一次）
            sceneManager.timerManager.cancel(delayTimer)
            sceneManager.timerManager.cancel(lifeTimer)

            // 释放对话框
            if (frameSprite != null) {
                frameSprite!!.delete()
            }
            if (textView != null) {
                textView!!.delete()
            }

            // 清空引用
            frameSprite = null
            textView = null
        }


        companion object {
            /**
             * The life timer starts only after showing, so the dialogue lives for the delay plus
             * the life time in all.
             */
            private fun onDelayEnd(dialogue: OpenDialogue) {
                dialogue.showDialogue()
                dialogue.lifeTimer = dialogue.sceneManager.timerManager
                    .scheduleOnce(dialogue.ini.getLifeTime().toLong()) { onLifeEnd(dialogue) }
            }

            /**
             * Removes itself from the group before releasing its elements.
             */
            private fun onLifeEnd(dialogue: OpenDialogue) {
                LogUtils.logInfoTagged(
                    GameConfig.logTag(), "open dialogue delete "
                            + dialogue.ini.getDialogueID() + ","
                            + dialogue.ini.getOrder()
                )
                dialogue.dialogueManager.removeDialogue(dialogue)
                dialogue.dispose()
            }
        }

        fun showDialogue() {
            LogUtils.logInfoTagged(GameConfig.logTag(), "open content:" + ini.getText())
            // With no ini manager or no frame entry it returns without creating anything; the life
            // timer is still scheduled, so removal still happens.
            val frame: IniDialogueFrame = ResManager.iniManager?.let {
                it.getById(
                    ini.getFrameType(),
                    IniDialogueFrame::class.java
                )
            } ?: return
            this.frameSprite = ImageElement(
                sceneManager,
                frame.getFrameRes()!!,
                ini.getPosX().toFloat(), ini.getPosY().toFloat(), GameConfig.frameLayer()
            )
            // Text is placed at the dialogue position plus the frame's text offset: position (100,
            // 200) with offset (20, -10) gives (120, 190).
            this.textView = TextElement(
                sceneManager,
                ini.getText(), lineHeight * 9,
                ini.getPosX().toFloat() + frame.getTextOffsetX(),
                ini.getPosY().toFloat() + frame.getTextOffsetY(),
                GameConfig.dialogueLayer(), 0, lineHeight
            )
            // Appear type 3 starts frame and text at 1.2 scale and shrinks them to 1 over 200 ms
            // with deceleration; other types appear at full size at once.
            if (ini.getAppearType() == 3) {
                if (frameSprite != null) {
                    frameSprite!!.setScale(1.2f, 1.2f)
                }
                if (frameSprite != null) {
                    frameSprite!!.tweenScale(
                        1f, 1f, 200,
                        DecelerateInterpolator()
                    )
                }
                if (textView != null) {
                    textView!!.setScale(1.2f, 1.2f)
                }
                if (textView != null) {
                    textView!!.tweenScale(
                        1f, 1f, 200,
                        DecelerateInterpolator()
                    )
                }
            }
        }
    }
