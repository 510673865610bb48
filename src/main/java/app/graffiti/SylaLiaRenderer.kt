/*
 * Drives a COEEngine that draws a layered graffiti wallpaper from a PhotoGraffitiConfig. setup or
 * configure builds the engine, with a color mode picked by whether the depth image is Display P3,
 * then decodes the config's images and hands them to three numbered layers as textures.
 * attachSurface binds a Surface and reloads the sticker image for the current orientation. play
 * and reset show or hide the subject and sticker layers before passing an animation name to the
 * engine. textureCache lets each upload free the texture it replaces, and UIFirstUtil gets the
 * main and render thread ids while animations run.
 */
package app.graffiti

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Surface
import animation3.AnimationEngine
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.UIFirstUtil
import image.BitmapUtil
import coe.CoeOptions
import com.oplus.vfxsdk.common.Animator
import com.oplus.vfxsdk.naive.COEEngine
import com.oplus.vfxsdk.naive.coe.api.ICOEEngineListener
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo
import com.oplus.vfxsdk.naive.coe.engine.Texture
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import wallpaper.graffiti.PhotoGraffitiConfig

class SylaLiaRenderer : AnimationEngine {

    companion object {
        private const val TAG = "SylaLiaRender"
        private const val WALLPAPER_TEXTURE = "u_WallpaperTex"
        private const val STICKER_TEXTURE = "u_ArtisticWordTex"
        private const val DEBUG_FLAG = "u_Debug"
        /**
         * Layer indices passed to e0 and D; the back and subject layers both take
         * WALLPAPER_TEXTURE, each from a different image path.
         */
        private const val LAYER_BACK = 0
        private const val LAYER_STICK = 1
        private const val LAYER_SUBJECT = 2
        /**
         * Passed to setEnable to show a layer, and negated to hide it.
         */
        private const val ENABLE = true

    }

    /**
     * Set only in setup, so before that loadArtisticWordTexture cannot detect landscape and falls
     * back to the portrait image.
     */
    private var appContext: Context? = null

    /**
     * The latest config from setup or configure; attachSurface reloads the sticker from it, and
     * getLogTag appends its flag.
     */
    private var config: PhotoGraffitiConfig? = null

    /**
     * Null before setup and after release; every call goes through ?., so methods do nothing while
     * it is null.
     */
    private var engine: COEEngine? = null

    /**
     * Set by reset and cleared by the animation-end callbacks registered in createEngine; volatile
     * so the write is seen across threads.
     */
    @Volatile
    private var animPlaying = false

    /**
     * Whether the depth image was Display P3 when the engine was built; configure compares against
     * it to decide on a rebuild.
     */
    private var p3Space = false

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Keyed by layer index and shader parameter name, so it holds one texture per layer and name.
     */
    private val textureCache = ConcurrentHashMap<String, Texture>()

    /**
     * Stays -1 until bindRenderThread's action runs, which comes later when setup is called off
     * the main thread.
     */
    private var initTid: Int = -1

    /**
     * Set by onRenderStart, so it stays -1 until the engine first reports a render start.
     */
    private var renderTid: Int = -1

    // ---- Texture management ----
    private fun loadArtisticWordTexture(config: PhotoGraffitiConfig) {
        // Null when appContext is unset; the == true test treats that as portrait, so
        // isLandScreenFlag alone never selects landFrontImagePath.
        val landscape = appContext?.let { ScreenUtil.isLandscape(it) }
        val isLandScreen = config.isLandScreenFlag && landscape == true
        LogUtils.debug(getLogTag(), "loadArtisticWordTexture isLandScreen:${isLandScreen}")
        uploadTexture(
            LAYER_STICK, STICKER_TEXTURE,
            path = if (isLandScreen) config.landFrontImagePath else config.frontImagePath,
            inPremultiplied = true, clamp = false
        )
    }

    /**
     * Runs on the calling thread: each upload decodes and hands its texture to the engine before
     * the next begins.
     */
    private fun loadTextureAsync(config: PhotoGraffitiConfig) {
        try {
            val time = System.currentTimeMillis()
            // Back and subject layers share WALLPAPER_TEXTURE but are cached separately per layer. An
            // exception stops the remaining uploads.
            uploadTexture(LAYER_BACK, WALLPAPER_TEXTURE, config.depthImagePath, inPremultiplied = false, clamp = true)
            loadArtisticWordTexture(config)
            uploadTexture(LAYER_SUBJECT, WALLPAPER_TEXTURE, config.wallpaperImagePath, inPremultiplied = false, clamp = true)
            LogUtils.debug(
                getLogTag(),
                "loadTextureAsync [time:${System.currentTimeMillis() - time}]"
            )
        } catch (e: java.io.IOException) {
            LogUtils.errorWithCause(getLogTag(), "loadTextureAsync IOException", e)
        } catch (e: Exception) {
            LogUtils.errorWithCause(getLogTag(), "loadTextureAsync Exception", e)
        }
    }

    /**
     * Builds the texture inside the decode callback. clamp picks CLAMP over BORDER wrapping, and
     * filtering is always LINEAR.
     */
    private fun uploadTexture(
        layerIdx: Int, paramName: String,
        path: String?, inPremultiplied: Boolean, clamp: Boolean
    ) {
        decodeBitmap(path, inPremultiplied) { bitmap ->
            val texture = engine?.let { engine ->
                val texInfo = TexCreateInfo(bitmap).apply {
                    wrapMode = if (clamp) TexCreateInfo.WrapMode.CLAMP else TexCreateInfo.WrapMode.BORDER
                    filterMode = TexCreateInfo.FilterMode.LINEAR
                }
                engine.r(texInfo)
            }
            engine?.e0(layerIdx, 0, paramName, texture)
            // The old texture for this layer and name goes to W only after the new one has been
            // passed to e0.
            val cacheKey = "$layerIdx:$paramName"
            if (textureCache.containsKey(cacheKey)) {
                val textureOld = textureCache.remove(cacheKey)
                if (textureOld != null) {
                    engine?.W(textureOld)
                }
            }
            // A null texture is never cached, so if r yields null the key stays empty once the old
            // entry is removed.
            if (paramName.isNotEmpty() && texture != null) {
                textureCache[cacheKey] = texture
            }
        }
    }

    /**
     * Calls onGLThread synchronously and recycles the bitmap as soon as it returns, so the
     * callback must not keep the bitmap.
     */
    private fun decodeBitmap(
        bitmapPath: String?,
        inPremultiplied: Boolean,
        onGLThread: (Bitmap) -> Unit
    ) {
        var fis: FileInputStream? = null
        try {
            // A null or empty path still gives the layer a texture: one fully transparent 1x1
            // ARGB_8888 pixel.
            if (bitmapPath.isNullOrEmpty()) {
                LogUtils.debug(TAG, "loadTextureAsync path is null or empty")
                val tempBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                tempBitmap.eraseColor(Color.TRANSPARENT)
                onGLThread.invoke(tempBitmap)
                tempBitmap.recycle()
                return
            }

            val startTime = System.currentTimeMillis()

            fis = FileInputStream(bitmapPath)
            val opts = BitmapFactory.Options().apply {
                this.inPremultiplied = inPremultiplied
            }
            // When decodeStream returns null, the callback is skipped, and the layer keeps its
            // previous texture and cache entry.
            val bitmap = BitmapFactory.decodeStream(fis, null, opts)
            fis.close()
            // Clearing fis after the explicit close keeps the finally block from closing the
            // stream again.
            fis = null

            bitmap?.let { onGLThread.invoke(it) }

            val width = bitmap?.width
            val height = bitmap?.height
            val elapsed = System.currentTimeMillis() - startTime
            LogUtils.debug(TAG, "loadTextureAsync [path:$bitmapPath bitmapWidth:$width, bitmapHeight:$height, time:$elapsed]")
            bitmap?.recycle()
        } catch (e: FileNotFoundException) {
            LogUtils.errorWithCause(TAG, "loadTextureAsync FileNotFoundException", e)
        } catch (e: IOException) {
            LogUtils.errorWithCause(TAG, "loadTextureAsync IOException", e)
        } finally {
            try {
                fis?.close()
            } catch (e: FileNotFoundException) {
                LogUtils.errorWithCause(TAG, "loadTextureAsync FileNotFoundException", e)
            } catch (e: IOException) {
                LogUtils.errorWithCause(TAG, "loadTextureAsync IOException", e)
            }
        }
    }

    // Registers the calling main-thread tid, posting to the main looper when called from elsewhere
    private fun bindRenderThread() {
        val handlerAction = {
            initTid = Process.myTid()
            UIFirstUtil.setRenderUXs(initTid)
        }
        // Off the main thread, initTid is assigned later by the posted action, so code right after
        // setup may still read -1.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handlerAction.invoke()
        } else {
            handler.post { handlerAction.invoke() }
        }
    }

    /**
     * Registers both ids again; configure, play and reset call it because the animation-end
     * callback unsets renderTid.
     */
    private fun applyRenderUx() {
        UIFirstUtil.setRenderUXs(initTid)
        UIFirstUtil.setRenderUX("GLGraffiti", renderTid)
    }

    private fun enableRenderer(layerIdx: Int) {
        val renderer = engine?.D(layerIdx)
        renderer?.setEnable(ENABLE)
    }

    private fun disableRenderer(layerIdx: Int) {
        val renderer = engine?.D(layerIdx)
        renderer?.setEnable(!ENABLE)
    }

    /**
     * Loads cozPath, registers an end callback for each name from z().b(), sets DEBUG_FLAG to 0f
     * on all three layers and calls i0; the field is assigned last.
     */
    private fun createEngine(context: Context, config: PhotoGraffitiConfig, p3Space: Boolean) {
        // The p3Space flag chooses the first CoeOptions argument.
        val engine = COEEngine(context, CoeOptions(if (p3Space) 2 else 0, "GLGraffiti"))
        engine.c0(object : ICOEEngineListener {
            override fun onRenderStart() {
                // Records the id of whichever thread invokes the callback.
                renderTid = Process.myTid()
                UIFirstUtil.setRenderUX("GLGraffiti", renderTid)
                LogUtils.debug(getLogTag(), "onRenderStart: $renderTid")
            }
        })
        engine.a(config.cozPath)
        val names = engine.z().b()
        names.forEach { name ->
            engine.a0(name) {
                // The end of "toDesktop" hides the subject and sticker layers, as play does when
                // it receives that name.
                if (name == "toDesktop") {
                    disableRenderer(LAYER_SUBJECT)
                    disableRenderer(LAYER_STICK)
                }
                animPlaying = false
                // The render UX is unset and i0 is posted to the main looper only when no
                // animation reports playing, so overlapping animations keep it.
                if (!isPlaying()) {
                    UIFirstUtil.unSetRenderUXs(renderTid)
                    handler.post {
                        engine.i0()
                    }
                    LogUtils.debug(getLogTag(), "anim ${name} end")
                }
            }
        }
        engine.e0(LAYER_BACK, 0, DEBUG_FLAG, 0f)
        engine.e0(LAYER_STICK, 0, DEBUG_FLAG, 0f)
        engine.e0(LAYER_SUBJECT, 0, DEBUG_FLAG, 0f)
        engine.i0()
        this.engine = engine
    }

    /**
     * Yields "SylaLiaRender_null" before any config is set; a flag of 3 gives "SylaLiaRender_3".
     */
    private fun getLogTag() = "${TAG}_${this.config?.flag}"

    override fun initialize() {
        this.engine?.S()
    }

    /**
     * O(null) runs on every call. Only a non-null surface reloads the sticker, which the
     * orientation may have changed, and then goes to M and T, so null only detaches.
     */
    override fun attachSurface(surface: Surface?, width: Int, height: Int) {
        LogUtils.debug(getLogTag(), "render setSurface [width:$width height:$height]")
        this.engine?.O(null)
        if (surface != null) {
            config?.let { loadArtisticWordTexture(it) }
            this.engine?.M(surface, width, height)
            this.engine?.T(true)
        }
    }

    override fun configure(context: Context, config: PhotoGraffitiConfig) {
        applyRenderUx()
        // The context argument is used only when the engine is rebuilt; appContext keeps the one
        // from setup.
        val newP3Space = BitmapUtil.isDisplayP3Image(config.depthImagePath)
        LogUtils.debug(getLogTag(), "reBuild isP3Space:$p3Space")
        // The engine is rebuilt only when the color space of depthImagePath changes; textures are
        // reloaded either way, onto whichever engine is current.
        if (newP3Space != p3Space) {
            p3Space = newP3Space
            // release also frees every cached texture and unsets both thread ids before the new
            // engine is created.
            release()
            createEngine(context, config, p3Space)
        }
        this.config = config;
        loadTextureAsync(config)
    }

    override fun start() {
        this.engine?.L()
    }

    override fun <T : Any> dispatchEvent(layerIdx: Int, subIdx: Int, paraName: String, vararg paraValues: T) {
        this.engine?.e0(layerIdx, subIdx, paraName, *paraValues)
    }

    override fun getAnimator(anim: String): Animator? {
        return engine?.u(anim)
    }

    override fun getAnimators(): Map<String, Animator> {
        // An empty map when there is no engine or no name list; otherwise each name maps to
        // u(name).
        val engine = this.engine ?: return emptyMap()
        val names = engine.z()?.b() ?: return emptyMap()
        return names.associate { it to engine.u(it) }
    }

    override fun setParameter(name: String, value: Double) {
        // The log line is written even when the engine or x() is null and nothing is set.
        this.engine?.x()?.a(name, value)
        LogUtils.debug(getLogTag(), "define [name:$name value:$value]")
    }

    override fun play(anim: String) {
        // Layers are toggled before the engine check, and any name other than "toDesktop" shows
        // both layers.
        if (anim == "toDesktop") {
            disableRenderer(LAYER_SUBJECT)
            disableRenderer(LAYER_STICK)
        } else {
            enableRenderer(LAYER_SUBJECT)
            enableRenderer(LAYER_STICK)
        }
        LogUtils.debug(getLogTag(), "anim ${anim} seekToEnd")
        engine?.let {
            applyRenderUx()
            it.Z(anim)
        }
    }

    override fun isPlaying(): Boolean {
        val engine = this.engine ?: return false
        val names = engine.z()?.b()
        names?.forEach {
            if (engine.I(it)) {
                return true
            }
        }
        if (animPlaying) {
            LogUtils.debug(getLogTag(), "hasAnimPlaying so can not stop")
        }
        return false
    }

    /**
     * Must come before configure: it records the first p3Space that configure compares against and
     * builds the engine that attachSurface and play use.
     */
    override fun setup(context: Context, config: PhotoGraffitiConfig) {
        bindRenderThread()
        appContext = context
        p3Space = BitmapUtil.isDisplayP3Image(config.depthImagePath)
        LogUtils.debug(getLogTag(), "create isP3Space:$p3Space")
        createEngine(context, config, p3Space)
        this.config = config;
        loadTextureAsync(config)
    }

    /**
     * Shows both layers whatever the name; animPlaying is set only when an engine exists, and h0
     * runs before Q.
     */
    override fun reset(anim: String) {
        LogUtils.debug(getLogTag(), "anim ${anim} play")
        enableRenderer(LAYER_SUBJECT)
        enableRenderer(LAYER_STICK)
        engine?.let {
            animPlaying = true
            applyRenderUx()
            it.h0()
            it.Q(anim)
        }
    }

    override fun resize(width: Int, height: Int) {
        this.engine?.P(width, height)
    }

    /**
     * Cached textures go to W before K, while the engine still exists; a second call finds an
     * empty cache and a null engine, so only the UIFirstUtil calls repeat.
     */
    override fun release() {
        LogUtils.debug(getLogTag(), "release")
        textureCache.forEach {
            engine?.W(it.value)
        }
        textureCache.clear()
        this.engine?.K()
        this.engine = null
        UIFirstUtil.removeKeyThreads(initTid, renderTid)
        UIFirstUtil.unSetRenderUXs(initTid, renderTid)
    }

    override fun stop() {
        this.engine?.i0()
    }
}
