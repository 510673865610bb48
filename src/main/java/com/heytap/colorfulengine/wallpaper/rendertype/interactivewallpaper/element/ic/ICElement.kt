/*
 * Wraps one interactive-content scene as a wallpaper element: the element id picks the scene type,
 * and the scene reads its own settings through ICAttributeParser. prepareRenderResource with a
 * GLSurfaceView sets up a compute device on the Android GL context and hands it to the scene,
 * while onSurfaceSizeChanged builds a quad sized to the element. Each frame the scene renders into
 * its texture, which is then drawn on that quad with the stored shader. Touch animation start and
 * end reach the scene as finger move and release.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import app.compute.AccelType
import app.compute.ApiType
import app.compute.ArchType
import app.render2.TextureQuad
import shader.ShaderProgram
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene.BaseICScene
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene.FireworksICScene
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene.FluidsICScene
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene.RaindropsICScene
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene.SmokeICScene
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.TextureModel
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel
import com.rennerix.RenneRixApi
import org.xmlpull.v1.XmlPullParser

class ICElement(id: String) : BaseElement(id) {
    private var icScene: BaseICScene? = null
    private var rect: TextureQuad? = null
    private var shaderProgram: ShaderProgram? = null
    private var textureID  = 0
    private var gLSurfaceView : GLSurfaceView ?= null
    /**
     * Device handle from the compute API; it stays 0 until prepareRenderResource runs.
     */
    private var dev: Long = 0

    override fun initAttributes(resDir: String, parser: XmlPullParser, variableList: VariableModel) {
        super.initAttributes(resDir, parser, variableList)

        val attrParser = ICAttributeParser(parser , variableList,resDir)
        // Any other id leaves icScene null, so hasTexture is false, no quad is built and
        // drawTexture returns at once.
        when {
            TYPE_FIREWORKS == id -> {
                icScene = FireworksICScene()
            }
            TYPE_RAINDROPS == id -> {
                icScene = RaindropsICScene()
            }
            TYPE_SMOKE == id -> {
                icScene = SmokeICScene()
            }
            TYPE_FLUIDS == id -> {
                icScene = FluidsICScene()
            }
        }
        icScene?.parse(attrParser)
    }

    override fun renderType(): ShaderType {
        return ShaderType.IC
    }

    fun prepareRenderResource(shaderProgram: ShaderProgram, glSurfaceView: GLSurfaceView) {
        this.gLSurfaceView = glSurfaceView
        // The platform is told to use the Android GL context, and the device comes from a context
        // built on the view's Android Context.
        val platform =  RenneRixApi.createPlatform(ArchType.OPENGL, AccelType.TAICHI, ApiType.SPIRV)
         platform.apply {
            this.useAndroidGLContext();
            this@ICElement.gLSurfaceView?.let {
                val ctx = RenneRixApi.createContext(it.context)
                dev = RenneRixApi.getDevice(ctx, platform)
            }
        }
        // onSurfaceSizeChanged reads this to bind the quad's attributes, so this method must run
        // before the first size change for the quad to get attribute locations.
        this.shaderProgram = shaderProgram
        if(icScene != null){
            icScene?.prepareRenderResources(dev)
        }
    }

    override fun prepareRenderResource(shaderProgram: ShaderProgram) {
        // Left empty because the setup needs a GLSurfaceView and is done by the two-argument
        // overload.
        return
    }

    override fun drawTexture(shaderProgram: ShaderProgram, textureModel: TextureModel) {
        val iCScene = icScene ?: return
        // The scene draws first so the texture sampled below holds the current frame.
        iCScene.render()
        super.drawTexture(shaderProgram, textureModel)
        // Standard alpha blending; it is switched off again after drawing so later elements do not
        // inherit it.
        if (enableBlend) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else {
            GLES20.glDisable(GLES20.GL_BLEND)
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The scene's texture id is read until it becomes nonzero and then kept.
        if(textureID == 0) textureID = iCScene.textureId
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureID)
        shaderProgram.use()
        // u_alpha is set only when the element has an alpha expression; otherwise the uniform
        // keeps whatever value it last held in this program.
        alpha?.let {
            shaderProgram.setUniformf("u_alpha", it.value)
        }
        // No quad exists before the first size change, so nothing is drawn until then.
        rect?.draw()
        shaderProgram.unuse()
        if (enableBlend) {
            GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    override fun onSurfaceSizeChanged(
        surfaceW: Int,
        surfaceH: Int,
        standardWidth: Expression,
        standardHeight: Expression
    ) {
        super.onSurfaceSizeChanged(surfaceW, surfaceH, standardWidth, standardHeight)
        // The old quad is released before a new one sized to the element's width and height
        // replaces it.
        rect?.dispose()
        if (hasTexture) {
            val w = this.width.value
            val h = this.height.value
            rect = TextureQuad(false, w, h)
            val shaderProgram = shaderProgram
            if (shaderProgram != null) {
                rect?.setAttributes(shaderProgram.getAttribLocation("a_position"),
                        shaderProgram.getAttribLocation("a_texCoord0"))
            }
        }
    }

    val hasTexture: Boolean
        get() = icScene != null

    /**
     * The shader program passed in is disposed here too, so this element owns it after
     * preparation.
     */
    override fun dispose() {
        if (rect != null) rect!!.dispose()
        shaderProgram?.dispose()
        icScene?.destroy()
    }

    /**
     * enable is ignored; the start of an animation is reported to the scene as finger movement.
     */
    override fun onAnimationStart(enable: Boolean) {
        val iCScene = icScene ?: return
        iCScene.onFingerMove()
    }

    override fun onAnimationEnd() {
        val iCScene = icScene ?: return
        iCScene.onFingerRelease()
    }

    companion object {
        private const val TAG = "ICElement"
        const val TYPE_FIREWORKS = "fireworks"
        const val TYPE_RAINDROPS = "raindrops"
        const val TYPE_SMOKE = "smoke"
        const val TYPE_FLUIDS = "fluids"
    }
}
