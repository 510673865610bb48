/*
 * Builds an interactive wallpaper's runtime models from an XML description: elements, animations,
 * variables, sensor bindings, content provider bindings and trigger methods. parseXML walks the
 * pull parser and passes each start tag to parseTag, which dispatches by tag name. Some handlers
 * read their child tags themselves before returning. Lookups only see what was parsed earlier, so
 * animations resolve against elements already added and Method targets against animations already
 * defined. The init block runs after every property initializer, then hands the constructor
 * arguments to the base loader. dispose releases the provider, texture, element and sensor models.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper

import android.util.Xml
import app.common.LogUtils
import app.common.StatisticsUtils
import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.BaseResourceLoader
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.AnimationFactory
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.BaseAnimation
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.IDataChangeCallback
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ExpressionFactory
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.VariableExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.variable.Variable
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ElementBuilder
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method.AnimMethod
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method.BaseMethod
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method.MethodTarget
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method.VariableMethod
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.ElementModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.SensorModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.provider.ContentProviderBinder
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.provider.ContentProviderModelManager
import lifecycle.Disposable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException

class ParamsBean @Throws(
    IOException::class,
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class,
    XmlPullParserException::class
) constructor(resDir: String, fileName: String, fileFormat: String) : BaseResourceLoader(), Disposable {
    private val resDir: String
    val animationList = HashMap<String, BaseAnimation>()
    val sensorModel = SensorModel()
    val variableModel = VariableModel()
    val elementModel = ElementModel()
    /**
     * Created on first access; dispose reads it, so it is created at disposal even if nothing used
     * it.
     */
    val textureModel by lazy(TextureModelFactory)
    /**
     * Created on the first Method tag or the first outside access, whichever comes first.
     */
    val methodTrigger by lazy(AnimatorTriggerFactory)
    /**
     * Stays null until the first ContentProviderBinder tag, after which every binder shares this
     * one manager.
     */
    var providerBinderModel: ContentProviderModelManager? = null
    /**
     * Starts as the u_width/u_height variable expressions and is replaced only when a
     * LiveWallpaper tag carries width or height attributes.
     */
    var standardHeight: Expression
    var standardWidth: Expression

    /**
     * 有无colorElement元素
     */
    var hasColorElement: Boolean = false
    /**
     * 有无外部纹理元素
     */
    var hasOESTextureElement: Boolean = false
    /**
     * 有无纹理元素
     */
    var hasTextureElement: Boolean = false
    /**
     * 有无ic元素,ic里面可能有texture或者color元素
     */
    var hasICElement: Boolean = false
    var hasLottieElement: Boolean = false

    @Throws(Exception::class)
    private fun addContentProviderBinder(parser: XmlPullParser) {
        // Failures are reported and swallowed despite @Throws, so one bad binder does not stop the
        // rest of the XML from parsing.
        try {
            if (providerBinderModel == null) {
                providerBinderModel = ContentProviderModelManager(variableModel)
            }
            val result = ContentProviderBinder(providerBinderModel, variableModel).parseElement(parser, "ContentProviderBinder")
            LogUtils.d(TAG, "addContentProviderBinder result=$result")
        } catch (e: Exception) {
            StatisticsUtils.reportScriptParseFailed(parser.name, e.message)
        }
    }

    @Throws(Exception::class)
    private fun addSensorVariable(parser: XmlPullParser) {
        val type = parser.getAttributeValue(null, "type")
        // Depth counter relative to the SensorBinder tag the parser is on, so it starts at 1. For
        // <SensorBinder><Var/></SensorBinder> the steps are Var start 2, Var end 1, SensorBinder
        // end 0, and the loop exits on the matching end tag.
        var level = 1
        while (level != 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    level++
                    val name = parser.getAttributeValue(null, "name")
                    // Every nested start tag is treated as a sensor variable, and a missing index
                    // makes parseInt throw.
                    val index = Integer.parseInt(parser.getAttributeValue(null, "index"))
                    // The variable's value comes from the sensor model slot picked by sensor type
                    // and index.
                    val expression: VariableExpression = sensorModel.getSensorExpression(type, index)
                    LogUtils.d(TAG, "add sensor var: $name")
                    val variable = Variable()
                    variable.name = name
                    variable.expression = expression
                    variableModel.addVariable(variable)
                }
                XmlPullParser.END_TAG -> level--
            }
        }
    }

    @Throws(Exception::class)
    private fun getMethodAttribute(attributeName: String, parser: XmlPullParser): String {
        // A missing attribute gives null and throws below, while an empty value is returned as is.
        val attribute = parser.getAttributeValue(null, attributeName)
        if (attribute == null) {
            throw ColorfulException("Method must define $attributeName")
        }
        return attribute
    }

    @Throws(Exception::class)
    private fun parseMethod(parser: XmlPullParser): BaseMethod {
        val no = getMethodAttribute("no", parser)
        val type = getMethodAttribute("type", parser)
        val method: BaseMethod
        when (type) {
            "Animations" -> {
                val value = getMethodAttribute("value", parser)
                method = AnimMethod(no, value)
            }
            "Vars" -> {
                val expressionString = getMethodAttribute("expression", parser)
                val expression = ExpressionFactory.parseExpression(expressionString, variableModel)
                method = VariableMethod(no, expression)
            }
            else -> {
                throw ColorfulException("method type $type not support")
            }
        }
        // Targets are comma separated and trimmed: "a, b" gives "a" and "b".
        val targetString = getMethodAttribute("target", parser)
        if (targetString.isNotEmpty()) {
            val targets = targetString.split(",")
            for (target in targets) {
                val mt: MethodTarget?
                if (type == "Animations") {
                    mt = animationList[target.trim()]
                    if (mt == null) {
                        throw ColorfulException("Method target $target has not define")
                    }
                } else {
                    mt = variableModel.getVariable(target.trim())
                }
                method.addTarget(mt)
            }
        } else {
            // A present but empty target attribute is rejected, as is a missing one.
            throw ColorfulException("Method must define at least one target")
        }
        return method
    }

    @Throws(Exception::class)
    private fun parseTag(parser: XmlPullParser) {
        val tag = parser.name
        if (tag != null) {
            when (tag) {
                "Rect" -> {
                    val rectElement = ElementBuilder.createRectElement(resDir, parser, variableModel)
                    elementModel.addElement(rectElement)
                    // Only these three render types set a flag; other types add the element
                    // without changing any flag.
                    when (rectElement.renderType()) {
                        BaseElement.ShaderType.COLOR -> hasColorElement = true
                        BaseElement.ShaderType.OES -> hasOESTextureElement = true
                        BaseElement.ShaderType.TEXTURE -> hasTextureElement = true
                        else -> {}
                    }
                }
                "PanoramaElement" -> {
                    val panoramaElement = ElementBuilder.createPanoramaElement(resDir, parser, variableModel)
                    elementModel.addElement(panoramaElement)
                    // A panorama always counts as a texture element.
                    hasTextureElement = true
                }
                "ActionAnim", "ScaleAnim", "PositionAnim", "ValueAnim", "AlphaAnim", "CutScenesAnim", "RotateAnim", "ScrollAnim" -> {
                    // The animation receives the elements parsed so far, and a later animation
                    // with the same id replaces the earlier one in the map.
                    val animation = AnimationFactory.createAnimation(parser, elementModel.elementList, variableModel)
                    animationList[animation.id] = animation
                }
                "ContentProviderBinder" -> {
                    addContentProviderBinder(parser)
                }
                "Var" -> variableModel.parseVariable(parser)
                "ICElement" -> {
                    val icElement = ElementBuilder.createICElement(resDir, parser, variableModel)
                    hasICElement = true
                    elementModel.addElement(icElement)
                    if (icElement.hasTexture) {
                        hasTextureElement = true
                    }
                }
                "InteractiveVideo", "NormalVideo" -> return
                "SensorBinder" -> addSensorVariable(parser)
                "Method" -> methodTrigger.addMethod(parseMethod(parser))
                "LottieElement" -> {
                    val lottieElement = ElementBuilder.createLottieElement(resDir, parser, variableModel)
                    hasLottieElement = true
                    elementModel.addElement(lottieElement)
                }
                "LiveWallpaper" -> {
                    LogUtils.d(TAG, "parse wall paper")
                    parseWallpaper(parser)
                }
                else -> {
                }
            }
        }
    }

    @Throws(ColorfulException::class)
    private fun parseWallpaper(parser: XmlPullParser) {
        // Each attribute is looked up again by name; only width and height are used, and the last
        // one read wins.
        for (i in 0 until parser.attributeCount) {
            val key = parser.getAttributeName(i)
            val value = parser.getAttributeValue(null, key)
            if ("width" == key) {
                standardWidth = ExpressionFactory.parseExpression(value, variableModel)
            } else if ("height" == key) {
                standardHeight = ExpressionFactory.parseExpression(value, variableModel)
            }
        }
    }

    override fun dispose() {
        // The provider manager is destroyed only if a binder tag created it.
        providerBinderModel?.onDestroy()
        textureModel.dispose()
        elementModel.dispose()
        sensorModel.clearSensorData()
    }

    /**
     * 1 when some variable updates continuously, else 0.
     */
    val dataUpdateMode: Int
        get() = if (variableModel.hasContinueUpdateData) 1 else 0

    /**
     * True if any COLOR element has an alpha value set.
     */
    fun hasColorElementWidthAlphaAnimation(): Boolean {
        val elementCollection = elementModel.elementList.values
        for (be in elementCollection) {
            if (be.renderType() == BaseElement.ShaderType.COLOR) {
                if (be.hasAlphaSet()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The complement of the check above: any non-COLOR element, such as texture, OES, panorama or
     * IC, with alpha set.
     */
    fun hasTextureElementWithAlphaAnimation(): Boolean {
        val elementCollection = elementModel.elementList.values
        for (be in elementCollection) {
            if (be.renderType() != BaseElement.ShaderType.COLOR) {
                if (be.hasAlphaSet()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * JSON input is ignored; only XML populates this object.
     */
    override fun parseJSON(jsonFile: InputStream) {
    }

    @Throws(
        IOException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
        XmlPullParserException::class
    )
    override fun parseXML(input: InputStream) {
        // Uses Android's pull parser and decodes the stream as UTF-8.
        val parser = Xml.newPullParser()
        parser.setInput(input, "UTF-8")
        var eventType = parser.eventType
        // Starts at START_DOCUMENT. When a handler has read child tags itself, next() continues
        // from where that handler stopped.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> parseTag(parser)
            }
            eventType = parser.next()
        }
        LogUtils.d(TAG, "parse xml over")
    }

    /**
     * Listeners attach to the element model, so they hear element data changes only.
     */
    fun registerListener(listener: IDataChangeCallback) {
        elementModel.addDataChangedListener(listener)
    }

    fun resetVariable(surfaceWidth: Int, surfaceHeight: Int) {
        // Updates the surface size in the variable model; elements and animations see it through
        // their expressions.
        variableModel.updateSurfaceSize(surfaceWidth, surfaceHeight)
    }

    companion object {
        private const val TAG = "ParamsBean"
    }

    /**
     * Placed after all property declarations so the variable and element models exist before
     * anything reads them. Moving it earlier would read uninitialized fields.
     */
    init {
        this.resDir = resDir
        // Assumes the variable model already defines u_width and u_height when it is constructed.
        standardWidth = variableModel.getVariable("u_width").expression
        standardHeight = variableModel.getVariable("u_height").expression
        init(resDir, fileName, fileFormat)
    }
}
