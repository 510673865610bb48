/*
 * Base lifecycle for a timed scene element that appears, optionally moves, scales and fades, and
 * then tears itself down. init has the subclass fill config through loadConfig, parses the play
 * parameter into an ActionSpec, and calls onEnter either at once or after a random delay. start
 * arms an exit timer for TIME mode and then applies the line, position and enter actions in that
 * order. The end of the line tween feeds onActionFinished, which may start playExit. playExit
 * either fades and then destroys or destroys at once; destroy runs finish, which cancels pending
 * timers, hides the view and posts a content-end event, and then deletes the view.
 */
package app.scene2

import fenlanex.Sprite
import app.animation.BaseAnimator
import app.render.element.SceneElement
import app.scene.TriggerMessage
import app.scene.Utils
import app.scene3.SceneManager
import app.util2.TextUtils2
import app.wallpaper.scene.EmptyAnimatorListener
import app.config.ActionKeys
import app.config.ActionKind
import app.config.PlayMode
import app.event.CallbackParam

open class TimedScene<A : Sprite, T : SceneElement<A>> (val sceneManager: SceneManager, val key: String) {

    /**
     * Created by subclasses, normally in onEnter; every operation here skips silently while it is
     * null.
     */
    var view : T? = null
    val config : ActionConfig = ActionConfig()
    var spec : ActionSpec? = null
    /**
     * Set by finish and never cleared.
     */
    var destroyed : Boolean = false
    /**
     * Line tween length in milliseconds. The scale tween in applyPositionAction reuses it, so it
     * stays 0 when no line action ran.
     */
    var duration : Int = 0
    /**
     * Timer handles, where 0 means nothing was scheduled; finish cancels only handles above 0.
     */
    var delayTimer : Long = 0
    var moveTimer : Long = 0
    /**
     * Set when the line tween completes.
     */
    var finished : Boolean = false
    var priority : Int = 0

    /**
     * The delay is a random value drawn from config.delayTime; a value of 0 or less calls onEnter
     * synchronously, inside init.
     */
    open fun init() {
        loadConfig()
        spec = ActionSpec(config.playParam)
        val delay = Utils.randomFromRange(config.delayTime)
        if (delay > 0) {
            delayTimer = sceneManager.timerManager.schedule(delay.toLong(),false, callback = { onEnter() })
        } else {
            onEnter()
        }
    }

    open fun loadConfig() { }

    open fun onEnter() {}

    // Parsed play parameter: "mode,min,max" where min/max bound a random value
    class ActionSpec (param: String) {
        /**
         * When the parameter is empty, the mode stays NONE and the count and time stay 0;
         * otherwise only the field that matches the mode is filled.
         */
        var type : PlayMode
        var playNum : Int
        var time : Int
        init {
            type = PlayMode.NONE
            playNum = 0
            time = 0
            if (!TextUtils2.isEmptyText(param)) {
                val payArgs = param.split(",")
                type = PlayMode.fromCode(payArgs[0].toInt())
                when (type) {
                    // E.g. a PLAYNUM parameter with bounds 2 and 5 sets playNum to a random value
                    // between them; fewer than three fields throws here.
                    PlayMode.PLAYNUM -> playNum = Utils.randomInRange(payArgs[1].toInt(), payArgs[2].toInt())
                    PlayMode.TIME -> time = Utils.randomInRange(payArgs[1].toInt(), payArgs[2].toInt())
                    else -> {}
                }
            }
        }
    }

    class ActionConfig {
        var actionId = 0
        var type = 0
        var deadDisappearParam = ""
        var playParam = ""
        var exitParam = ""
        var lineParam = ""
        var actionKind = 0
        var positionParam = ""
        var delayTime = ""
        var appearParam = ""
        var layer = 0
    }

    /**
     * The TIME value goes straight to the timer as its delay, so it is read in the timer manager's
     * unit.
     */
    open fun start() {
        if (null != spec) {
            spec?.let {
                if (it.type == PlayMode.TIME) {
                    moveTimer = sceneManager.timerManager.schedule(it.time.toLong(),false, callback = {
                        playExit()
                    })
                }
            }
        }
        applyActions()
    }

    private fun applyActions() {
        // Line runs before position because the scale tween reads the duration that the line
        // action sets.
        applyLineAction()
        applyPositionAction()
        applyEnterAction()
    }

    private fun applyEnterAction() : Boolean {
        if (TextUtils2.isEmptyText(config.appearParam)) {
            return false
        }
        // E.g. "2,0.3,0.5" fades from 0.3 to full opacity over 500 ms; any other mode returns
        // false.
        val enterParams = config.appearParam.split(",")
        val type = enterParams.get(0).toInt()

        when (type) {
            2 -> {
                // Fade in from the given alpha over the given seconds
                view?.tweenAlpha(enterParams.get(1).toFloat(),1f,(enterParams.get(2).toFloat() * 1000).toInt())
                return true
            }
        }
        return false
    }

    private fun applyLineAction() {
        val actionKind = ActionKind.fromCode(config.actionKind)
        if (null != actionKind) {
            when(actionKind) {
                ActionKind.LINE -> {
                    // Expects "point;seconds", e.g. 1.5 in the second part gives a 1500 ms move,
                    // whose end marks the scene finished.
                    val actionParams = config.lineParam.split(";")
                    val point = Utils.parsePoint(actionParams[0])
                    duration = (actionParams[1].toFloat() * 1000).toInt()
                    view?.tweenPos(point.x,point.y,duration,null, object : EmptyAnimatorListener() {
                        override fun onAnimationEnd(animator: BaseAnimator) {
                            finished = true
                            onActionFinished()
                        }
                    })
                }
                else -> {
                }
            }
        }
    }

    private fun applyPositionAction() {
        if (TextUtils2.isEmptyText(config.positionParam)) {
            return
        }
        val moveParams = config.positionParam.split(",")
        // Mode 1 sets a fixed uniform scale; mode 2 sets the first value, then tweens to the
        // second over the line duration.
        when (moveParams[0].toInt()) {
            1 -> {
                val scaleStart = moveParams[1].toFloat()
                view?.setScale(scaleStart,scaleStart)
            }
            2 -> {
                val scaleStart = moveParams[1].toFloat()
                val scaleEnd = moveParams[2].toFloat()
                view?.setScale(scaleStart,scaleStart)
                view?.tweenScale(scaleEnd,scaleEnd,this.duration)
            }
        }
    }

    open fun onMessage(msg: TriggerMessage) {}

    /**
     * Does not delete the view; destroy does that after this returns.
     */
    open fun finish(force: Boolean) {
        destroyed = true
        if (delayTimer > 0) {
            sceneManager.timerManager.cancel(delayTimer)
        }
        if (moveTimer > 0) {
            sceneManager.timerManager.cancel(moveTimer)
        }
        view?.setVisible(false)
        // Announce that this action has ended
        sceneManager.textureCache.post(CallbackParam(ActionKeys.contentEnd,this))
    }

    /**
     * The second exit field goes through Utils.parseMillis. With no exit parameter, or any mode
     * other than 2, the scene is destroyed at once.
     */
    open fun playExit() {
        if (TextUtils2.isEmptyText(config.deadDisappearParam)) {
            destroy()
            return
        }
        val exitParams = config.deadDisappearParam.split(",")
        when (exitParams[0].toInt()) {
            2 -> {
                view?.tweenAlpha(view!!.getAlpha(),0f,Utils.parseMillis(exitParams[1]),null,
                    object : EmptyAnimatorListener() {
                        override fun onAnimationEnd(animator: BaseAnimator) {
                            destroy()
                        }
                    })
            }
            else -> destroy()
        }
    }

    open fun destroy(force: Boolean = false) {
        finish(force)
        view?.delete()
    }

    open fun onActionFinished() {
        // Only PLAYNUM and MOVEEND lead to the exit animation. Any other mode, or a null spec,
        // returns without action; TIME exits from its own timer in start.
        when (spec?.type) {
            PlayMode.PLAYNUM, PlayMode.MOVEEND -> {
                playExit()
            }
            else -> {}
        }
    }
}
