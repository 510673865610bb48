/*
 * Renders a full-screen glass effect: it samples a caller-supplied diffuse texture and a
 * normal-map texture, then writes the result to the default framebuffer or to a caller's
 * framebuffer. setParams stores the pattern, light and glass settings, uploads the normal map, and
 * pushes the per-effect uniforms. draw binds the target, clears it, sets the per-frame uniforms
 * and draws one four-vertex triangle fan. The normal-map tiling scale depends on both the layout
 * size and mSurfaceWidth/mSurfaceHeight, so setSurface should run before setParams or
 * setCurrentLayoutSize.
 */
package com.oplus.uiphy.effect.patternglass.render.programs

import android.graphics.Color
import android.opengl.GLES20
import android.util.Log
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.render.PatternGlassParams
import com.oplus.uiphy.effect.patternglass.render.egl.EGLProgram
import com.oplus.uiphy.effect.patternglass.render.egl.EGLUtil
import support.Logger2
import kotlin.math.cos
import kotlin.math.sin

internal class GlassProgram(vertexShader: String, fragmentShader: String, private val name: String) :
    EGLProgram(vertexShader, fragmentShader, name) {

    private companion object {
        private const val DIFFUSE_TEX = "uDiffuseTex"
        private const val NORMAL_TEX = "uNormalTex"
        private const val NORMAL_SCALE = "uNormalScale"

        private const val BG_SCALE = "uBGCenterScale"

        private const val GLASS_SCALE = "uGlassCenterScale"

        private const val LIGHT_COLOR = "uLightColor"

        private const val LIGHT_DIRECTION = "uLightDirection"

        private const val LIGHT_BRIGHTNESS = "uLightBrightness"

        private const val GLASS_PROGRESS = "uGlassProgress"

        private const val GLASS_COLOR = "uGlassColor"

        private const val GLASS_THICKNESS = "uGlassThickness"

        private const val GLASS_SPECULAR = "uGlassSpecular"

        private const val GLASS_REFRACTIVITY = "uGlassRefractivity"

        private const val DEFAULT_SURFACE_WIDTH = 1080

        private const val DEFAULT_SURFACE_HEIGHT = 2400
    }

    private var mNormalTexture = 0
    private var mPatternGlassParams: PatternGlassParams? = null

    /**
     * Each vertex has four floats, and all four go to aPos: the first two are clip-space corners
     * in the order bottom-left, top-left, top-right, bottom-right.
     */
    private val vertexCoords = floatArrayOf(
        -1f, -1f, 0f, 1f,//0
        -1f, 1f, 0f, 0f,//1
        1f, 1f, 1f, 0f,//2
        1f, -1f, 1f, 1f //3
    )
    /**
     * These are fed to aUv with two floats per vertex, in the same corner order as vertexCoords,
     * with v = 0 at the bottom.
     */
    private val uvCoords = floatArrayOf(
        0f, 0f,
        0f, 1.0f,
        1.0f, 1.0f,
        1.0f, 0f
    )

    private val vertexBuffer = EGLUtil.createBuffer(vertexCoords)
    private var uvBuffer = EGLUtil.createBuffer(uvCoords)

    /**
     * Attribute locations are looked up once, at construction, from the program the superclass
     * built.
     */
    private var vertexHandle = GLES20.glGetAttribLocation(programID, "aPos")
    private var uvHandle = GLES20.glGetAttribLocation(programID, "aUv")

    private var mImageWidth = 0
    private var mImageHeight = 0

    /**
     * Nonzero defaults let draw pass its surface check before setSurface is called.
     */
    internal var mSurfaceWidth = DEFAULT_SURFACE_WIDTH
    internal var mSurfaceHeight = DEFAULT_SURFACE_HEIGHT

    /**
     * Returns how many times the normal map repeats across X and Y. Stretch gives 1, Repeat scales
     * by layout width or surface aspect, and CropOrStretch uses Repeat's value but never goes
     * below 1.
     */
    private fun calcNormalScale(
        pattern: PatternArgs.Pattern, size: PatternArgs.LayoutSize
    ): FloatArray {
        val normalMap = pattern.normalMap
        val scaleX: Float = when (pattern.normalWrapXMode) {
            PatternArgs.WrapMode.Stretch -> 1f
            // For example, a layout width of 1080, a 540-wide normal map and density 1 give 2
            // repeats.
            PatternArgs.WrapMode.Repeat -> size.layoutWidth.toFloat() / normalMap.width * pattern.normalDensity
            PatternArgs.WrapMode.CropOrStretch -> (size.layoutWidth.toFloat() / normalMap.width * pattern.normalDensity).coerceAtLeast(1.0f)
        }
        val scaleY: Float = when (pattern.normalWrapYMode) {
            PatternArgs.WrapMode.Stretch -> 1f
            // Y follows X through the surface aspect and the normal map's aspect. With scaleX 2, a
            // 1080x2400 surface and a square map, 2400*2/1080 gives about 4.44. Layout height is
            // not used.
            PatternArgs.WrapMode.Repeat -> mSurfaceHeight * scaleX / mSurfaceWidth * normalMap.width / normalMap.height
            PatternArgs.WrapMode.CropOrStretch -> (mSurfaceHeight * scaleX / mSurfaceWidth * normalMap.width / normalMap.height).coerceAtLeast(
                1.0f
            )
        }

        Logger2.debug("EGLProgram") {
            "[calcNormalScale] scale=($scaleX, $scaleY), " +
                    "wrapXMode=${pattern.normalWrapXMode}, " +
                    "wrapYMode=${pattern.normalWrapYMode}, " +
                    "srcSize=($mSurfaceWidth, $mSurfaceHeight), " +
                    "normalSize=(${normalMap.width}, ${normalMap.height})"
        }

        return floatArrayOf(scaleX, scaleY)
    }

    fun draw(
        diffuseTexture: Int,
        glassProgress: Float,
        glassScale: Float,
        bgScale: Float,
        framebuffer: Int = 0
    ) {
        // A zero size from setSurface would make the viewport empty, so drawing is refused.
        if (mSurfaceWidth == 0 || mSurfaceHeight == 0) {
            throw IllegalArgumentException("surface is not set")
        }
        // A framebuffer of 0 targets the default (window) surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        // Clears to the colour that setParams sets through glClearColor, which is transparent
        // black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight)
        use()

        // The diffuse texture goes on unit 0 and the normal map on unit 1.
        setTexture(DIFFUSE_TEX, diffuseTexture, 0)
        setTexture(NORMAL_TEX, mNormalTexture, 1)
        setUniform(BG_SCALE, bgScale)
        setUniform(GLASS_SCALE, glassScale)
        setUniform(GLASS_PROGRESS, glassProgress)

        GLES20.glEnableVertexAttribArray(vertexHandle)
        GLES20.glVertexAttribPointer(
            vertexHandle, 4, GLES20.GL_FLOAT, false, 0, vertexBuffer
        )
        GLES20.glEnableVertexAttribArray(uvHandle)
        GLES20.glVertexAttribPointer(
            uvHandle, 2, GLES20.GL_FLOAT, false, 0, uvBuffer
        )
        // Four fan vertices in this corner order make two triangles that cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)
        unUse()
    }

    override fun release() {
        deleteProgram()
        // mNormalTexture is reset to 0 so a second release does not delete the texture again.
        if (mNormalTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mNormalTexture), 0)
            mNormalTexture = 0
        }
        vertexBuffer.clear()
        uvBuffer.clear()
        Log.d("EGLProgram", "release $name program resources")
    }

    /**
     * Same as draw, but the framebuffer must be given and a log line is added.
     */
    fun renderToTexture(
        diffuseTexture: Int,
        glassProgress: Float,
        glassScale: Float,
        bgScale: Float,
        framebuffer: Int
    ) {
        draw(diffuseTexture, glassProgress, glassScale, bgScale, framebuffer)
        Log.d("EGLProgram", "$name program render texture")
    }

    @Suppress("unchecked_cast")
    fun setCurrentLayoutSize(layoutSize: PatternArgs.LayoutSize) {
        // Does nothing until setParams has stored parameters.
        val mParams = mPatternGlassParams ?: return
        // Throws ClassCastException if the pattern value is not a PatternArgs.Pattern.
        val pattern = mParams.patternArgs.value as PatternArgs.Pattern
        val normalScale = calcNormalScale(pattern, layoutSize)
        setUniform(NORMAL_SCALE, normalScale)
        Log.d(
            "EGLProgram",
            "update layoutSize(${layoutSize.layoutWidth}, ${layoutSize.layoutHeight})"
        )
    }

    @Suppress("unchecked_cast")
    internal fun setParams(params: PatternGlassParams, imageWidth: Int, imageHeight: Int) {
        // The previous params are replaced. setCurrentLayoutSize reads the pattern from these
        // later.
        mPatternGlassParams = params
        mImageWidth = imageWidth
        mImageHeight = imageHeight

        val pattern = params.patternArgs.value as PatternArgs.Pattern
        val layoutSize = params.layoutSizeArgs.value
        val lightEffect = params.lightArgs.value
        val glassEffect = params.glassArgs.value

        val normalScale = calcNormalScale(pattern, layoutSize)

        //TODO 可以改为预设颜色值，为何要用Int？
        val lightColor = Color.valueOf(lightEffect.color).components
        // Kotlin % keeps the sign of the dividend, so the result lies in (-2π, 2π). For example, 4.0
        // stays 4.0.
        val horizontalRadians = lightEffect.horizontalRadians % (2 * Math.PI)
        // A unit vector in the XZ plane: 0 rad gives (0, 0, -1) and π/2 gives (1, 0, about 0).
        val lightDirection = floatArrayOf(
            sin(horizontalRadians).toFloat(),
            0f,
            -cos(horizontalRadians).toFloat()
        )
        val lightBrightness = lightEffect.strength
        val glassColor = Color.valueOf(glassEffect.color).components

        val glassThickness = glassEffect.thickness
        val glassSpecular = glassEffect.specular
        val glassRefractivity = glassEffect.refractivity

        // The earlier normal map is released so that repeated setParams calls do not keep old
        // textures.
        if (mNormalTexture != 0) {
            EGLUtil.releaseTexture(mNormalTexture)
        }
        // GL_REPEAT wrapping makes scales above 1 tile the normal map instead of clamping at its
        // edge.
        mNormalTexture = EGLUtil.loadTexture(pattern.normalMap, GLES20.GL_REPEAT, false)

        setUniform(NORMAL_SCALE, normalScale)
        setUniform(LIGHT_COLOR, lightColor)
        setUniform(LIGHT_DIRECTION, lightDirection)
        setUniform(LIGHT_BRIGHTNESS, lightBrightness)
        setUniform(GLASS_COLOR, glassColor)
        setUniform(GLASS_THICKNESS, glassThickness)
        setUniform(GLASS_SPECULAR, glassSpecular)
        setUniform(GLASS_REFRACTIVITY, glassRefractivity)

        GLES20.glClearColor(0f, 0f, 0f, 0f)
    }

    /**
     * The new size is used by the next draw's viewport and by the next normal-scale calculation.
     * Uniforms already set are not recomputed here.
     */
    fun setSurface(surfaceWidth: Int, surfaceHeight: Int) {
        mSurfaceWidth = surfaceWidth
        mSurfaceHeight = surfaceHeight
        Log.d("EGLProgram", "$name program setSurface: [$surfaceWidth, $surfaceHeight]")
    }
}
