/*
 * Builds animation objects from an XML description. The name of the current start tag chooses the
 * concrete animation, which is then filled from that tag's attributes and, for frame and cut-scene
 * animations, from its child tags. Each builder first runs the shared attribute step, which sets
 * id, timing, loop, interpolator and targets, and registers the animation with each target through
 * onAnimationSet. Frame builders then read frame children into expressions evaluated against the
 * VariableModel, and the cut-scene builder collects SceneAnim children. Malformed input throws
 * ColorfulException, a number format exception or a cast exception.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import android.text.TextUtils
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator

import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.BinaryExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ExpressionFactory
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.LottieElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel

import app.common.LogUtils

import java.io.IOException
import java.lang.reflect.InvocationTargetException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object AnimationFactory {
    private const val TAG = "AnimationFactory"

    @Throws(
        IOException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
        XmlPullParserException::class
    )
    /**
     * The parser must sit on the animation's start tag, because the dispatch and every builder
     * read attributes of the current tag. ActionAnim and ScrollAnim only read attributes and leave
     * the parser on that start tag. The frame and cut-scene builders return with it on the
     * matching end tag. Any other tag name throws.
     */
    fun createAnimation(
        parser: XmlPullParser,
        animationTargets: HashMap<String, BaseElement>,
        variableModel: VariableModel
    ): BaseAnimation {
        when (parser.name) {
            "AlphaAnim" -> return createAlphaAnimation(parser, animationTargets, variableModel)
            "PositionAnim" -> return createPositionAnimation(parser, animationTargets, variableModel)
            "RotateAnim" -> return createRotateAnimation(parser, animationTargets, variableModel)
            "ScaleAnim" -> return createScaleAnimation(parser, animationTargets, variableModel)
            "ScrollAnim" -> return createScrollAnimation(parser, animationTargets)
            "CutScenesAnim" -> return createCutSceneAnimation(parser, animationTargets, variableModel).apply {
                // Called only after the cutScenes map is filled from the SceneAnim children and
                // the targets are registered.
                setUpCutScenes(animationTargets)
            }
            "ValueAnim" -> return createValueAnimation(parser, variableModel)
            "ActionAnim" -> return createActionAnimation(parser, animationTargets)
            else -> {
                throw ColorfulException("un support animation type: ${parser.name}")
            }
        }
    }

    private fun createAlphaAnimation(
        parser: XmlPullParser,
        elements: HashMap<String, BaseElement>,
        variableModel: VariableModel
    ): AlphaAnimation {
        val animation = AlphaAnimation()
        // Generics are erased, so this cast checks nothing about the map's entries. Each entry is
        // used as an IAnimationCallback only when initCommonAttribute looks it up as a target.
        @Suppress("UNCHECKED_CAST")
        initCommonAttribute(animation, elements as HashMap<String, IAnimationCallback>, parser)
        // Every frame tag must carry an alpha attribute.
        parseFrame(animation, parser, variableModel, arrayOf("alpha"))
        return animation
    }

    private fun createActionAnimation(
        parser: XmlPullParser,
        elements: HashMap<String, BaseElement>
    ): ActionAnimation {
        val animation = ActionAnimation()
        @Suppress("UNCHECKED_CAST")
        initCommonAttribute(animation, elements as HashMap<String, IAnimationCallback>, parser)
        val action = parser.getAttributeValue(null, "action")
        if (action == null) {
            throw ColorfulException("ActionAnim must define action")
        } else {
            animation.action = action
        }
        return animation
    }

    private fun createPositionAnimation(
        parser: XmlPullParser,
        elements: HashMap<String, BaseElement>,
        variableModel: VariableModel
    ): PositionAnimation {
        LogUtils.debug(TAG, "create position animation")
        val animation = PositionAnimation()
        @Suppress("UNCHECKED_CAST")
        initCommonAttribute(animation, elements as HashMap<String, IAnimationCallback>, parser)
        // Every frame tag must give all three of x, y and z.
        parseFrame(animation, parser, variableModel, arrayOf("x", "y", "z"))
        return animation
    }

    private fun createRotateAnimation(
        parser: XmlPullParser,
        elements: HashMap<String, BaseElement>,
        variableModel: VariableModel
    ): RotateAnimation {
        val animation = RotateAnimation()
        // The axis is checked before initCommonAttribute, so a missing axis throws before any
        // target is told of the animation through onAnimationSet.
        val axis = parser.getAttributeValue(null, "axis")
        if (axis == null) {
            throw ColorfulException("RotateAnimation must define axis")
        } else {
            animation.setRotateAxis(axis)
        }
        @Suppress("UNCHECKED_CAST")
        initCommonAttribute(animation, elements as HashMap<String, IAnimationCallback>, parser)

        parseFrame(animation, parser, variableModel, arrayOf("rotation"))
        return animation
    }

    private fun createScaleAnimation(
        parser: XmlPullParser,
        elements: HashMap<String, BaseElement>,
        variableModel: VariableModel
    ): ScaleAnimation {
        val animation = ScaleAnimation()
        @Suppress("UNCHECKED_CAST")
        initCommonAttribute(animation, elements as HashMap<String, IAnimationCallback>, parser)

        parseFrame(animation, parser, variableModel, arrayOf("x", "y", "z"))
        return animation
    }

    private fun createScrollAnimation(
        parser: XmlPullParser,
        elements: HashMap<String, BaseElement>
    ): ScrollAnimation {
        val animation = ScrollAnimation()
        @Suppress("UNCHECKED_CAST")
        initCommonAttribute(animation, elements as HashMap<String, IAnimationCallback>, parser)
        // Like ActionAnim, this reads attributes only and does not advance the parser.
        val action = parser.getAttributeValue(null, "action")
        if (action == null) {
            throw ColorfulException("ScrollAnim must define action")
        } else {
            animation.action = action
        }
        return animation
    }

    private fun createCutSceneAnimation(
        parser: XmlPullParser,
        elements: HashMap<String, BaseElement>,
        variableModel: VariableModel
    ): CutSceneAnimation {
        val animation = CutSceneAnimation()
        @Suppress("UNCHECKED_CAST")
        initCommonAttribute(animation, elements as HashMap<String, IAnimationCallback>, parser)
        // Tag nesting depth; reaches 0 at the end tag of this animation
        var interval = 1
        // START_TAG (2) raises the depth and END_TAG (3) lowers it, and other events are skipped.
        // Example: in <CutScenesAnim><SceneAnim/></CutScenesAnim> the depth goes 1, then 2 at
        // SceneAnim, 1 at its end and 0 at the outer end, where the loop stops.
        while (interval != 0) {
            when (parser.next()) {
                2 -> {
                    // SceneAnim tags are read at any depth, and other child tags only change the
                    // count.
                    interval++
                    if (TextUtils.equals("SceneAnim", parser.name)) {
                        LogUtils.verbose(TAG, "CUT_SCENE xml")
                        val cutScene: LottieElement.CutScene = initCutScene(parser, variableModel)
                        // Scenes are keyed by their type attribute, so a later scene with the same
                        // type replaces the earlier one.
                        animation.cutScenes[cutScene.mType] = cutScene
                    }
                }
                3 -> {
                    interval--
                }
            }
        }
        return animation
    }

    /**
     * Builds one cut scene from the attributes of the current SceneAnim tag without moving the
     * parser. Attribute names not listed below are ignored.
     */
    private fun initCutScene(
        parser: XmlPullParser,
        variableModel: VariableModel
    ): LottieElement.CutScene {
        val cutScene = LottieElement.CutScene()
        for (attr in 0 until parser.attributeCount) {
            val value = parser.getAttributeValue(null, parser.getAttributeName(attr))
            when (parser.getAttributeName(attr)) {
                "duration" -> {
                    // duration must parse to a constant, and the transform attributes below must
                    // parse to binary expressions. Any other result, or null, fails the cast and
                    // throws.
                    cutScene.mDuration =
                        ExpressionFactory.parseExpression(value, variableModel) as ConstExpression
                }
                "interpolatorType" -> {
                    cutScene.mInterpolatorType = value
                }
                "translationX" -> {
                    cutScene.mTranslationX =
                        ExpressionFactory.parseExpression(value, variableModel) as BinaryExpression
                }
                "translationY" -> {
                    cutScene.mTranslationY =
                        ExpressionFactory.parseExpression(value, variableModel) as BinaryExpression
                }
                "rotation" -> {
                    cutScene.mRotation =
                        ExpressionFactory.parseExpression(value, variableModel) as BinaryExpression
                }
                "type" -> {
                    cutScene.mType = value
                }
                "scale" -> {
                    cutScene.mScale =
                        ExpressionFactory.parseExpression(value, variableModel) as BinaryExpression
                }
                "centerX" -> {
                    try {
                        // A centre that is not a number is logged and falls back to 0.
                        cutScene.mCenterX = value.toFloat()
                    } catch (e: NumberFormatException) {
                        LogUtils.error(TAG, "SCENE_CENTER_X wrong format!!")
                        cutScene.mCenterX = 0f
                    }
                }
                "centerY" -> {
                    try {
                        cutScene.mCenterY = value.toFloat()
                    } catch (e: NumberFormatException) {
                        LogUtils.error(TAG, "SCENE_CENTER_Y wrong format!!")
                        cutScene.mCenterY = 0f
                    }
                }
            }
        }
        return cutScene
    }

    private fun createValueAnimation(
        parser: XmlPullParser,
        variableModel: VariableModel
    ): ValueAnimation {
        val animation = ValueAnimation()
        // Value animations target variables in the VariableModel rather than elements, so target
        // ids in the XML name variables.
        @Suppress("UNCHECKED_CAST")
        initCommonAttribute(animation, variableModel.getVariableList() as HashMap<String, IAnimationCallback>, parser)

        parseFrame(animation, parser, variableModel, arrayOf("value"))
        return animation
    }

    /**
     * Sets the attributes shared by every animation type from the current start tag. id and target
     * are required. duration and delay default to 0, and anything that is not a whole number
     * throws in toLong.
     */
    private fun initCommonAttribute(
        animation: BaseAnimation,
        all: HashMap<String, IAnimationCallback>,
        parser: XmlPullParser
    ) {
        val id = parser.getAttributeValue(null, "id") ?: throw ColorfulException("Animation id must be define")
        animation.id = id
        animation.duration =
            (parser.getAttributeValue(null, "duration") ?: "0").toLong()
        animation.delay = (parser.getAttributeValue(null, "delay")
            ?: "0").toLong()
        // "true" loops with the duration as interval, a number loops with that interval
        val loopString = parser.getAttributeValue(null, "loop") ?: "false"
        // Example: loop="true" with duration 300 repeats every 300, and loop="500" repeats every
        // 500. Any other non-numeric text throws in toLong.
        when (loopString) {
            "true" -> {
                animation.loop = true
                animation.interval = animation.duration
            }
            "false" -> animation.loop = false
            else -> {
                animation.loop = true
                animation.interval = loopString.toLong()
            }
        }
        // An explicit interpolator takes precedence over interpolatorType. With neither attribute,
        // the animation keeps whatever interpolator it already has.
        val interpolatorStr = parser.getAttributeValue(null, "interpolator")
        if (interpolatorStr == null) {
            val interpolatorType = parser.getAttributeValue(null, "interpolatorType")
            if (interpolatorType != null) {
                animation.interpolator = createInterpolator(interpolatorType)
            }
        } else {
            // Takes four comma-separated numbers as the cubic Bézier control points x1, y1, x2,
            // y2, for example "0.33, 0, 0.67, 1". Fewer than four values throws an index
            // exception.
            val values = interpolatorStr.split(",")
            animation.interpolator = PathInterpolator(
                values[0].trim().toFloat(),
                values[1].trim().toFloat(),
                values[2].trim().toFloat(),
                values[3].trim().toFloat()
            )
        }

        // target is a comma-separated list of ids, each trimmed and looked up in the map. An
        // unknown id throws, and so does an empty string, because it splits into one blank id. The
        // elvis below fires only when the attribute is missing, since forEach returns Unit rather
        // than null.
        parser.getAttributeValue(null, "target")?.split(",")?.forEach {
            val target = all[it.trim()]
                ?: throw ColorfulException("can not find target ${it.trim()}")
            animation.addTarget(target)
            target.onAnimationSet(animation)
        }
            ?: throw ColorfulException("animation must has at least one target")

    }

    /**
     * Reads the frame child tags of a frame animation. Every name in attrs is required on each
     * child start tag and is parsed into an expression with the VariableModel.
     */
    private fun parseFrame(
        animation: FrameAnimation,
        parser: XmlPullParser,
        variableModel: VariableModel,
        attrs: Array<String>
    ) {
        val attrCount = attrs.size
        // The zero constants are only placeholders: on each child start tag, every index is
        // replaced or an exception is thrown before a setter runs.
        val attrStart =
            Array<Expression>(attrCount) { ConstExpression(value = 0f) }
        var setStart = false
        var setEnd = false
        // Tag nesting depth; reaches 0 at the end tag of this animation
        var caseInd = 1
        // A child named StartFrame sets the start frame, and any other child tag name sets the end
        // frame, so a later one replaces an earlier one. Example: <PositionAnim><StartFrame x="0"
        // y="0" z="0"/><EndFrame x="10" y="0" z="0"/></PositionAnim> sets both frames, and the
        // depth returns to 0 at the closing tag.
        while (caseInd != 0) {
            when (parser.next()) {
                2 -> {
                    caseInd += 1
                    attrs.forEachIndexed { index, attr ->
                        val attrValue = parser.getAttributeValue(null, attr)
                        if (attrValue != null) {
                            val expression = ExpressionFactory.parseExpression(attrValue, variableModel)
                            if (expression != null) {
                                attrStart[index] = expression
                                // Moves on to the next attribute name. Reaching the throw below
                                // means the attribute is missing or parseExpression returned null.
                                return@forEachIndexed
                            }
                        }
                        throw ColorfulException("animation ${animation.id} must define attribute $attr")
                    }
                    when (parser.name) {
                        "StartFrame" -> {
                            animation.setStartFrame(attrStart)
                            setStart = true
                        }
                        else -> {
                            animation.setEndFrame(attrStart)
                            setEnd = true
                        }
                    }
                }
                3 -> caseInd -= 1
            }
        }

        // Both a StartFrame and at least one other frame tag are required.
        if (!setStart || !setEnd) {
            throw ColorfulException("Animation ${animation.id} StartFrame or EndFrame not set")
        }
    }

    /**
     * Maps an interpolatorType name to an Android interpolator with default settings. Names are
     * case-sensitive, and any other name throws.
     */
    fun createInterpolator(type: String): Interpolator {
        return when (type) {
            "linear" -> LinearInterpolator()
            "accelerate" -> AccelerateInterpolator()
            "decelerate" -> DecelerateInterpolator()
            "accelerateDecelerate" -> AccelerateDecelerateInterpolator()
            "anticipate" -> AnticipateInterpolator()
            "overshoot" -> OvershootInterpolator()
            else -> {
                throw ColorfulException("un-support interpolator type")
            }
        }
    }
}
