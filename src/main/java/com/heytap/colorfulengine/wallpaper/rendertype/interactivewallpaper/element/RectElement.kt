/*
 * Draws an interactive-wallpaper rectangle either as a four-corner colour gradient or as an image
 * texture, depending on whether a src attribute was parsed. initAttributes reads the corner
 * colours and the image path from XML, and prepareRenderResource must store the shader program
 * before onSurfaceSizeChanged builds the quad, because building the quad asks that program for
 * attribute locations. renderType tells the caller whether drawColor or drawTexture applies. Both
 * draw methods skip fully transparent elements and restore the GL blend state after drawing.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element

import android.graphics.Color
import android.opengl.GLES20

import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.TextureModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel

import app.render2.TextureQuad

import app.math2.Vec4

import shader.ShaderProgram

import app.common.LogUtils
import app.common.StatisticsUtils

import java.io.File

import org.xmlpull.v1.XmlPullParser

class RectElement(id: String) : BaseElement(id) {
    /**
     * Set only by prepareRenderResource; reading it earlier, as onSurfaceSizeChanged does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shaderProgram: ShaderProgram
    /**
     * An empty path selects colour mode in renderType and onSurfaceSizeChanged; otherwise it is
     * the resource directory joined with the src attribute value.
     */
    var srcPath: String = ""
    private var rect: TextureQuad? = null

    /**
     * Each corner colour starts as all-zero components, and initAttributes combines parsed colours
     * into it with add.
     */
    val colorLeftBottom: Vec4 by lazy {
        Vec4(0.0f, 0.0f, 0.0f, 0.0f)
    }
    
    val colorLeftTop: Vec4 by lazy {
        Vec4(0.0f, 0.0f, 0.0f, 0.0f)
    }
    val colorRightBottom: Vec4 by lazy {
        Vec4(0.0f, 0.0f, 0.0f, 0.0f)
    }
    val colorRightTop: Vec4 by lazy {
        Vec4(0.0f, 0.0f, 0.0f, 0.0f)
    }

    companion object {
        private val TAG = "RectElement"
    }

    override fun prepareRenderResource(shaderProgram: ShaderProgram) {
        this.shaderProgram = shaderProgram
    }

    /**
     * Prepends "#" when it is missing and parses the result with Color.parseColor, so eight hex
     * digits are read as AARRGGBB. Each channel is then scaled to 0..1; for example, "80FF0000"
     * yields r=1, g=0, b=0 and a=128/255≈0.502. A malformed string makes parseColor throw
     * IllegalArgumentException.
     */
    private fun getColor(color: String): Vec4 {
        val colorString = if (color.startsWith("#")) {
            color
        } else {
            "#$color"
        }
        val intColor = Color.parseColor(colorString)
        val r = Color.red(intColor) / 255f
        val g = Color.green(intColor) / 255f
        val b = Color.blue(intColor) / 255f
        val a = Color.alpha(intColor) / 255f
        return Vec4(r, g, b, a)
    }

    override fun dispose() {
        rect?.dispose()
    }

    override fun initAttributes(resDir: String, parser: XmlPullParser, variableList: VariableModel) {
        super.initAttributes(resDir, parser, variableList)
        for (attr in 0 until parser.attributeCount) {
            val attrName = parser.getAttributeName(attr)
            val attrValue = parser.getAttributeValue(null, attrName)
            when (attrName) {
                "color_lt" -> colorLeftTop.add(getColor(attrValue))
                "color_lb" -> colorLeftBottom.add(getColor(attrValue))
                "color_rt" -> colorRightTop.add(getColor(attrValue))
                "color_rb" -> colorRightBottom.add(getColor(attrValue))
                "src" -> {
                    // The file's existence is checked while parsing, so a missing image fails
                    // loading at once: it is reported to statistics, then an exception carries
                    // only the text after the last "/".
                    srcPath = resDir + File.separatorChar + attrValue
                    val srcFile = File(srcPath)
                    if (!srcFile.exists()) {
                        StatisticsUtils.reportResourceNotFound(
                            "interactivewallpaper.Rect",
                            srcPath,
                            "image_not_found"
                        )
                        throw ColorfulException("can not find resource: ${srcPath.split("/").last()}")
                    }
                }
            }
        }
        LogUtils.debug(TAG, "$id enable blend = $enableBlend")
    }

    override fun onSurfaceSizeChanged(
        surfaceWidth: Int,
        surfaceHeight: Int,
        standardWidth: Expression,
        standardHeight: Expression
    ) {
        super.onSurfaceSizeChanged(surfaceWidth, surfaceHeight, standardWidth, standardHeight)
        // Called again on every size change, so the previous quad's resources are released before
        // a new one replaces it.
        rect?.dispose()
        // When width < height, the element's own size is used. Otherwise the width becomes
        // standardWidth and the height is scaled to keep the element's aspect ratio; for example,
        // an element of 200x100 with standardWidth 400 gives 400x200.
        val width = if (surfaceWidth < surfaceHeight) this@RectElement.width.value else standardWidth.value
        val height = if (surfaceWidth < surfaceHeight) this@RectElement.height.value else standardWidth.value / this@RectElement.width.value * this@RectElement.height.value
        LogUtils.debug(TAG, "prepare resource $id : width = $width, height = $height")
        if (srcPath.isEmpty()) {
            // Colour quad centred on the origin at depth z, with vertices in this order: top-left,
            // top-right, bottom-left, bottom-right. It carries positions only, and the shader
            // interpolates the corner colours.
            val vertices = floatArrayOf(
                //Position
                -width / 2f, height / 2f, z.value,
                width / 2f, height / 2f, z.value,
                -width / 2f, -height / 2f, z.value,
                width / 2f, -height / 2f, z.value
            )
            val position = shaderProgram.getAttribLocation("a_position")
            rect = TextureQuad(vertices).apply {
                setAttribute(position, 3, 0, 3)
            }
        } else {
            // An image quad also needs texture coordinates, so both a_position and a_texCoord0 are
            // bound.
            rect = TextureQuad(width = width, height = height)
            rect?.setAttributes(
                shaderProgram.getAttribLocation("a_position"),
                shaderProgram.getAttribLocation("a_texCoord0")
            )
        }
    }

    override fun drawColor(shaderProgram: ShaderProgram) {
        // A null alpha still draws; only an alpha of exactly zero skips the draw.
        if (alpha?.value == 0.0f) {
            return
        }
        super.drawColor(shaderProgram)
        if (enableBlend) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else {
            GLES20.glDisable(GLES20.GL_BLEND)
        }
        shaderProgram.use()
        alpha?.let {
            shaderProgram.setUniform1f("u_alpha", it.value)
        }
        shaderProgram.setUniform4f(
            "u_color_lt",
            colorLeftTop.x,
            colorLeftTop.y,
            colorLeftTop.z,
            colorLeftTop.w
        )
        shaderProgram.setUniform4f(
            "u_color_lb",
            colorLeftBottom.x,
            colorLeftBottom.y,
            colorLeftBottom.z,
            colorLeftBottom.w
        )
        shaderProgram.setUniform4f(
            "u_color_rt",
            colorRightTop.x,
            colorRightTop.y,
            colorRightTop.z,
            colorRightTop.w
        )
        shaderProgram.setUniform4f(
            "u_color_rb",
            colorRightBottom.x,
            colorRightBottom.y,
            colorRightBottom.z,
            colorRightBottom.w
        )
        // The uniforms use the element's own width and height, not the size adjusted for
        // orientation that was used to build the quad.
        shaderProgram.setUniform1f("u_width", width.value)
        shaderProgram.setUniform1f("u_height", height.value)

        rect?.draw()
        shaderProgram.unuse()
        // Blending is switched off again so that later draws do not inherit it.
        if (enableBlend) {
            GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    override fun drawTexture(shaderProgram: ShaderProgram, textureModel: TextureModel) {
        if (alpha?.value == 0.0f) {
            return
        }
        super.drawTexture(shaderProgram, textureModel)
        if (enableBlend) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            // Blended images are drawn without a depth test; opaque ones use LEQUAL so that equal
            // depths still pass. Depth testing is re-enabled after a blended draw.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        } else {
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        }

        shaderProgram.use()
        alpha?.let {
            shaderProgram.setUniform1f("u_alpha", it.value)
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Binds the texture cached under srcPath on texture unit 0 before drawing.
        textureModel.getTexture(srcPath).use()
        rect?.draw()
        shaderProgram.unuse()
        if (enableBlend) {
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        }
    }

    override fun renderType() = if (srcPath.isEmpty()) ShaderType.COLOR else ShaderType.TEXTURE

}
