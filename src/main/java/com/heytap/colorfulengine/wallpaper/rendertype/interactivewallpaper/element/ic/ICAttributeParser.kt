/*
 * Reads attribute values of the current XML element from the parser and turns them into
 * expressions, numbers, strings and colour buffers for the interactive-content scenes. Numeric
 * text goes through ExpressionFactory with the shared VariableModel, so a value may refer to
 * variables, while colours go through android Color parsing. Space-separated lists become direct
 * float buffers in an optional byte order, or a heap int buffer, each paired with a count of
 * entries. Every read uses the parser's current element, so calls belong while the parser sits on
 * that start tag.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic

import android.graphics.Color
import android.text.TextUtils
import app.common.LogUtils
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ExpressionFactory
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import org.xmlpull.v1.XmlPullParser

class ICAttributeParser(val xmlPullParser: XmlPullParser, private val mModel: VariableModel, val resDir: String) {
    fun parseFloatBuffer(attrName: String?, order: ByteOrder?): FloatBufferWrapper? {
        return parseFloatBuffer(attrName, null, order)
    }

    /**
     * Splits on single spaces and evaluates each token as an expression, writing with absolute
     * puts so the position stays 0; "0.5 1 2" yields three floats and a count of 3.
     */
    private fun parseFloatBuffer(
        attrName: String?, default: String?,
        order: ByteOrder?
    ): FloatBufferWrapper? {
        val attr = getString(attrName, default)
        if (attr == null || attr.isEmpty()) {
            return null
        }
        val splitter = Regex(" ")
        val values: Array<String> = splitter.split(attr, 0).toTypedArray()
        val buffer: FloatBuffer = allocateFloatBuffer(values.size * FOUR_BYTE, order)
        for (i in values.indices) {
            buffer.put(i, parseExpression(values[i]).value)
        }
        return FloatBufferWrapper(buffer, values.size)
    }

    fun parseRgbaColor(
        attrName: String, order: ByteOrder?,
        default: String? = null
    ): FloatBufferWrapper? {
        return parseColor(attrName, RGBA_COUNT, default, order)
    }

    fun parseRgbaColors(
        attrName: String,
        order: ByteOrder?
    ): FloatBufferWrapper? {
        return parseColors(attrName, RGBA_COUNT, order)
    }

    /**
     * Packs each colour as one big-endian int with its alpha byte cleared, so the bytes read 0, R,
     * G, B; "#80FF0000" gives 0x00FF0000. flip leaves position 0 and the limit at the written
     * length for the reader.
     */
    fun parseColors(name: String, default: String? = null): ByteBuffer? {
        val colorStr = getString(name, default)
        if (colorStr == null || colorStr.isEmpty()) {
            return null
        }
        val colors: Array<String> =
            colorStr.split(" ").toTypedArray()
        val buffer: ByteBuffer = ByteBuffer.allocate(colors.size * FOUR_BYTE)
        for (color in colors) {
            // An unparsable entry yields -1 from getColorInt, which the mask turns into
            // 0x00FFFFFF.
            buffer.putInt(getColorInt(color) and COLOR_TRANSPARENT)
        }
        (buffer as Buffer).flip()
        return buffer
    }

    /**
     * Returns the colors as a FloatBuffer with [componentCount] components per color.
     */
    private fun parseColors(
        attrName: String, componentCount: Int,
        order: ByteOrder?, default: String? = null
    ): FloatBufferWrapper? {
        val colorStr = getString(attrName, default)
        if (colorStr == null || colorStr.isEmpty()) {
            return null
        }
        val colors: Array<String> =
            colorStr.split(" ").toTypedArray()
        // Colours are interleaved: entry i occupies floats i*componentCount onward, so with two
        // RGBA colours the second colour's alpha lands at index 7.
        val buffer: FloatBuffer = allocateFloatBuffer(colors.size * componentCount * FOUR_BYTE, order)
        for (i in colors.indices) {
            val rgba: FloatArray = getColor(colors[i])
            for (j in 0 until componentCount) {
                buffer.put(i * componentCount + j, rgba[j])
            }
        }
        return FloatBufferWrapper(buffer, colors.size)
    }

    fun getString(attrName: String?): String? {
        return getString(attrName, null)
    }

    /**
     * Unlike getString, an empty default gives null instead of being returned, and the text comes
     * back as an Expression rather than a single evaluated number.
     */
    fun getExpression(attrName: String?, default: String?): Expression? {
        var attr: String? = xmlPullParser.getAttributeValue(null, attrName)
        if (attr == null || attr.isEmpty()) {
            if (default == null || default.isEmpty()) {
                return null
            }
            attr = default
        }
        return parseExpression(attr)
    }

    /**
     * Same layout as the list form but for exactly one colour, so the count is 1.
     */
    private fun parseColor(
        attrName: String, componentCount: Int,
        default: String?, order: ByteOrder?
    ): FloatBufferWrapper? {
        val colorStr = getString(attrName, default)
        if (colorStr == null || colorStr.isEmpty()) {
            return null
        }

        val buffer: FloatBuffer = allocateFloatBuffer(componentCount * FOUR_BYTE, order)
        val rgba: FloatArray = getColor(colorStr)
        for (j in 0 until componentCount) {
            buffer.put(j, rgba[j])
        }
        return FloatBufferWrapper(buffer, 1)
    }

    private fun parseExpression(attrValue: String): Expression {
        return ExpressionFactory.parseExpression(attrValue, mModel)
    }

    /**
     * TextUtils.isEmpty treats a missing (null) attribute and an empty one alike, so either falls
     * back to default, which may itself be null.
     */
    fun getString(attrName: String?, default: String?): String? {
        val s = xmlPullParser.getAttributeValue(null, attrName)
        return if (!TextUtils.isEmpty(s)) s else default
    }

    /**
     * The expression is evaluated once here; a missing or empty attribute returns the default
     * without parsing anything.
     */
    fun getFloat(attrName: String?, default: Float): Float {
        var v = default
        val attr = xmlPullParser.getAttributeValue(null, attrName)
        if (!TextUtils.isEmpty(attr)) {
            v = parseExpression(attr).value
        }
        return v
    }

    fun getInt(attrName: String?, default: Int): Int {
        var v = default
        val attr = xmlPullParser.getAttributeValue(null, attrName)
        if (!TextUtils.isEmpty(attr)) {
            // toInt truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
            v = parseExpression(attr).value.toInt()
        }
        return v
    }

    /**
     * A missing leading # is added before parsing. A malformed string is logged and -1 is
     * returned, which as an ARGB int is opaque white.
     */
    private fun getColorInt(color: String): Int {
        val colorInt: Int
        colorInt = try {
            if (color.startsWith("#")) Color.parseColor(color) else Color.parseColor(
                "#$color"
            )
        } catch (e: IllegalArgumentException) {
            LogUtils.error(TAG, "color parse failed! color: $color")
            -1
        }
        return colorInt
    }

    /**
     * Channels are scaled into 0..1 in R, G, B, A order, matching the RGBA_* indices; 0x80FF0000
     * becomes [1, 0, 0, about 0.502].
     */
    private fun getColor(color: String): FloatArray {
        val rgba: FloatArray
        val colorInt = getColorInt(color)
        rgba = floatArrayOf(
            Color.red(colorInt) / COLOR_MAX_VALUE, Color.green(colorInt) / COLOR_MAX_VALUE,
            Color.blue(colorInt) / COLOR_MAX_VALUE, Color.alpha(colorInt) / COLOR_MAX_VALUE
        )
        return rgba
    }

    /**
     * Direct storage is allocated and the byte order applied before the float view is made,
     * because the view takes the order at that moment; a null order leaves it big-endian. The view
     * holds byteSize / 4 floats.
     */
    private fun allocateFloatBuffer(byteSize: Int, order: ByteOrder?): FloatBuffer {
        val buffer = ByteBuffer.allocateDirect(byteSize)
        if (order != null) {
            buffer.order(order)
        }
        return buffer.asFloatBuffer()
    }

    /**
     * count is the number of entries (values or colours), not the number of floats.
     */
    data class FloatBufferWrapper(val buffer: FloatBuffer, val count: Int)

    companion object {
        const val TAG = "ICAttributeParser"
        const val COLOR_MAX_VALUE = 255.0f
        /**
         * AND-mask that keeps the RGB bytes of an ARGB int and clears its alpha byte.
         */
        const val COLOR_TRANSPARENT = 0x00ffffff
        const val FOUR_BYTE = 4

        const val RGBA_COUNT = 4
        const val RGBA_RED = 0
        const val RGBA_GREEN = 1
        const val RGBA_BLUE = 2
        const val RGBA_ALPHA = 3
    }
}
