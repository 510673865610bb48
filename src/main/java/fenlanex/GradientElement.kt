/*
 * Draws a rectangle either as a four-corner colour gradient or as an image texture, picking the
 * mode by whether assetPath and resourceName are both empty. The setters run under lock and only
 * raise dirty. The next draw then calls updateTexture, which swaps the texture through
 * TextureCache, releases the previous source and rebuilds the quad. prepareShader must run before
 * resize, because it stores the program and cache and sets isAttached, and without that resize
 * builds no quad.
 */
package fenlanex

import android.graphics.BitmapFactory
import android.opengl.GLES20.*
import app.element.TextureCache
import app.math2.Vec4
import app.render2.TextureQuad
import shader.ShaderProgram
import render.Texture2
import effects.FileUtil

class GradientElement(id: String) : Sprite(id) {

    /**
     * Gets onReady after draw handles a pending change, and after each resize of an attached
     * element.
     */
    interface Listener {
        fun onReady()
    }

    /**
     * Image path opened through FileUtil's assets; after any setter, at most one of this and
     * resourceName is non-empty.
     */
    var assetPath = ""

    /**
     * Image path read as a plain file by BitmapFactory.decodeFile; cleared whenever an asset image
     * or colours are set.
     */
    var resourceName = ""

    /**
     * Corner colours for gradient mode; drawColor dereferences all four with !!, so each must be
     * non-null before a colour-mode draw.
     */
    private var colorLt: Vec4? = null

    private var colorLb: Vec4? = null

    private var colorRb: Vec4? = null

    private var colorRt: Vec4? = null

    private var program: ShaderProgram? = null

    private var mesh: TextureQuad? = null

    private var texture: Texture2? = null

    private var listener: Listener? = null

    private var textureModel: TextureCache? = null

    /**
     * Set by the image and colour setters and cleared by updateTexture, so the GL work waits for
     * the next draw.
     */
    private var dirty = false

    /**
     * Path of the texture currently held from TextureCache, or empty when none is held; it is
     * released when the source changes and on dispose.
     */
    private var loadedSource = ""

    private fun drawColor(shaderProgram: ShaderProgram) {
        shaderProgram.use()
        shaderProgram.setUniform1f("u_alpha", getOpacity())
        shaderProgram.setUniform4f(
            "u_color_lt",
            colorLt!!.x,
            colorLt!!.y,
            colorLt!!.z,
            colorLt!!.w
        )
        shaderProgram.setUniform4f(
            "u_color_lb",
            colorLb!!.x,
            colorLb!!.y,
            colorLb!!.z,
            colorLb!!.w
        )
        shaderProgram.setUniform4f(
            "u_color_rt",
            colorRt!!.x,
            colorRt!!.y,
            colorRt!!.z,
            colorRt!!.w
        )
        shaderProgram.setUniform4f(
            "u_color_rb",
            colorRb!!.x,
            colorRb!!.y,
            colorRb!!.z,
            colorRb!!.w
        )
        shaderProgram.setUniform1f("u_width", widthOverride)
        shaderProgram.setUniform1f("u_height", heightOverride)
        mesh?.draw()
        shaderProgram.unuse()
    }

    private fun drawTexture(shaderProgram: ShaderProgram) {
        shaderProgram.use()
        shaderProgram.setUniform1f("u_alpha", getOpacity())
        glActiveTexture(GL_TEXTURE0)
        texture?.bind()
        mesh?.draw()
        shaderProgram.unuse()
  }

    private fun updateTexture() = synchronized(lock) {
        dirty = false
        // Clean up
        if (assetPath == "" && resourceName == "") {
            if (loadedSource != "") {
                textureModel?.releaseTexture(loadedSource)
            }
            loadedSource = ""
        } else if (assetPath != "" && resourceName == "") {
            // Each branch fetches the new texture, then releases the previously loaded source,
            // then records the new source.
            texture = textureModel?.getAssetTexture(assetPath)
            if (loadedSource != "") {
                textureModel?.releaseTexture(loadedSource)
            }
            loadedSource = assetPath
        } else if (assetPath == "" && resourceName != "") {
            texture = textureModel?.getFileTexture(resourceName)
            if (loadedSource != "") {
                textureModel?.releaseTexture(loadedSource)
            }
            loadedSource = resourceName
        }

        // Without an explicit size, the quad takes the image's bounds
        val w: Float
        val h: Float
        // Only the bounds are decoded, because inJustDecodeBounds is set, so no pixels load; e.g.
        // a 256x128 image with both overrides at 0 gives a 256x128 quad.
        if (loadedSource != "" && widthOverride == 0f && heightOverride == 0f) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            if (assetPath != "") {
                FileUtil.openAssetOrNull(assetPath)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, options)
                }
            } else {
                BitmapFactory.decodeFile(loadedSource, options)
            }

            w = options.outWidth.toFloat()
            h = options.outHeight.toFloat()

        } else {
            w = widthOverride
            h = heightOverride
        }

        // The old quad is freed before it is replaced; attributes are bound only once
        // prepareShader has stored a program.
        mesh?.dispose()
        mesh = TextureQuad(width = w, height = h).apply {
            program?.let { program: ShaderProgram ->
                val positionLoc = program.getAttribLocation("a_position")
                val texCoordLoc = program.getAttribLocation("a_texCoord")
                setAttributes(positionLoc, texCoordLoc)
            }
        }
    }

    fun setAssetImage(path: String) = synchronized(lock) {
        assetPath = path
        resourceName = ""
        dirty = true
    }

    fun setColors(lt: Vec4, lb: Vec4, rt: Vec4, rb: Vec4) = synchronized(lock) {
        colorLt = lt
        colorLb = lb
        colorRt = rt
        colorRb = rb
        assetPath = ""
        resourceName = ""
        dirty = true
    }

    fun setColorLb(value: Vec4?) {
        colorLb = value
    }

    fun setColorLt(value: Vec4?) {
        colorLt = value
    }

    fun setColorRb(value: Vec4?) {
        colorRb = value
    }

    fun setColorRt(value: Vec4?) {
        colorRt = value
    }

    fun setResourceImage(path: String) = synchronized(lock) {
        resourceName = path
        assetPath = ""
        dirty = true
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun draw(shaderProgram: ShaderProgram, textureModel: TextureCache) {
        super.draw(shaderProgram, textureModel)

        // Make sure the texture updates even if transparent
        if (dirty) {
            updateTexture()
            // Runs after every handled change, even when opacity is 0 and nothing is drawn.
            listener?.onReady()
        }

        if (getOpacity() == 0f) {
            return
        }
        // Blending is on only while visible and is switched off again at the end, so GL_BLEND is
        // disabled after this draw either way.
        if (isVisible()) {
            glEnable(GL_BLEND)
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        } else {
            glDisable(GL_BLEND)
        }

        if (assetPath.isEmpty() && resourceName.isEmpty()) {
            drawColor(shaderProgram)
        } else {
            drawTexture(shaderProgram)
        }

        if (isVisible()) {
            glDisable(GL_BLEND)
        }

  }

    /**
     * COLOR when both image paths are empty, the same test draw uses to pick drawColor.
     */
    override fun getRenderType(): RenderType =
        if (resourceName.isEmpty() && assetPath.isEmpty()) RenderType.COLOR else RenderType.TEXTURE

    override fun init() {
        // Nothing
    }

    /**
     * Loads whichever path is set at attach time; when both are empty, no texture is fetched and
     * loadedSource is left unchanged.
     */
    public override fun prepareShader(program: ShaderProgram, textureModel: TextureCache) {
        this.program = program
        this.textureModel = textureModel

        if (assetPath.isNotEmpty()) {
            texture = textureModel.getAssetTexture(assetPath)
            loadedSource = assetPath
        } else if (resourceName.isNotEmpty()) {
            texture = textureModel.getFileTexture(resourceName)
            loadedSource = resourceName
        }
        isAttached = true
    }

    override fun resize(width: Int, height: Int) {
        super.resize(width, height)

        mesh?.dispose()
        // The old quad is dropped even when detached, so a detached element has no mesh until it
        // is attached and resized.
        mesh = null

        if (!isAttached) {
            return
        }

        // Plain colour quad when no image is set
        if (assetPath.isEmpty() && resourceName.isEmpty()) {
            // Centred on the origin at depth getTranslateZ(); e.g. overrides of 200 by 100 give x
            // from -100 to 100 and y from -50 to 50.
            val positions = floatArrayOf(
                    -widthOverride / 2, heightOverride / 2, getTranslateZ(),
                    widthOverride / 2, heightOverride / 2, getTranslateZ(),
                    -widthOverride / 2, -heightOverride / 2, getTranslateZ(),
                    widthOverride / 2, -heightOverride / 2, getTranslateZ()
            )

            // program is non-null here, because isAttached is only set by prepareShader, which
            // stores it.
            val positionAttributeLoc = program!!.getAttribLocation("a_position")
            mesh = TextureQuad(positions).apply {
                setAttribute(positionAttributeLoc, 3, 0, 3)
            }
        } else {
            // Rebuild the image quad
            updateTexture()
        }

        listener?.onReady()

    }

    public override fun dispose() {
        // Releases the held texture, frees the quad and drops the listener; colours and paths are
        // kept.
        if (loadedSource != "") {
            textureModel?.releaseTexture(loadedSource)
        }
        mesh?.dispose()
        listener = null
        isAttached = false
        isActive = true
  }

    companion object
}
