/*
 * Configures the fireworks algorithm from wallpaper attributes. doParse first reads the base
 * fields, then numeric tuning values with companion defaults, style and color-type codes, a
 * space-separated list of mask images, and two color buffers. prepareRenderResources creates the
 * algorithm named "fireworks" on the device and sends each value as an int, float or pointer
 * parameter. The base render loop exposes the FireworksParams.OUTPUT texture, and stop() forwards
 * the stop expression as STOPPED_STATE. destroy empties the mask list before the base class
 * releases its buffers.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene

import android.graphics.BitmapFactory

import app.compute.FireworksParams

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.ICAttributeParser
import com.rennerix.RenneRixApi

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer

import app.common.LogUtils

/**
 * The name passed here becomes the algorithm name in createAlgo, and the output parameter is the
 * one whose texture render exposes.
 */
class FireworksICScene: BaseICScene("fireworks", FireworksParams.OUTPUT) {
    /**
     * Number of 4-byte colors in effectColors. It stays 0 when randomEffectColors is absent, so
     * the color upload loop does not run.
     */
    private var colorCount = 0
    private var delay = 0f

    private var effectColors:ByteBuffer? = null
    private var effectCount = 0
    private var effectDuration = 0f
    private var effectSize = 0f
    private var effectSpeed = 0f
    /**
     * Filled from effectColor. Only its first int is sent, as ROCKET_COLOR.
     */
    private var rocketColor:ByteBuffer? = null
    /**
     * Remains 0 (single, and circle for fireworkStyle) when the attribute is missing.
     */
    private var fireworkColorType = 0
    private var fireworkStyle = 0
    private var flashDuration = 0f
    private var flashIntensity = 0f
    /**
     * One direct pixel buffer for each listed mask file that existed, in list order.
     */
    private var mBitmapMaskBuffers : MutableList<ByteBuffer>? = null
    /**
     * Counts every name in listTextureMasks, including names whose file is missing.
     */
    private var maskCount = 0
    private var maskTextureHeight = 0
    private var maskTextureWidth = 0
    private var particleGravity = 0f
    private var particleSize = 0f
    private var particlesPerEffect = 0
    private var trailLength = 0f

    /**
     * A null result leaves rocketColor as it was, so when it was never set, ROCKET_COLOR is not
     * sent.
     */
    private fun parseEffectColor(parser: ICAttributeParser)
    {
        val color = parser.parseColors("effectColor")
        if (color == null)
        {
            LogUtils.debug(
                FireworksICScene::class.java.getSimpleName(),
                "effect color is empty!"
            )
        }
        else
        {
            rocketColor = color
        }
    }

    private fun parseRandomEffectColors(parser: ICAttributeParser)
    {
        val colors = parser.parseColors("randomEffectColors")
        if (colors == null)
        {
            LogUtils.debug(
                FireworksICScene::class.java.getSimpleName(),
                "random effect colors are empty!"
            )
        }
        else
        {
            // Integer division drops trailing bytes that do not form a full color, so a 12-byte
            // buffer gives 3 colors.
            colorCount = colors.capacity() / ICAttributeParser.FOUR_BYTE
            effectColors = colors
        }
    }

    /**
     * Splits the list on single spaces, so "a.png b.png" gives two names, each resolved against
     * resDir. A buffer is added only for files that exist, and a missing file is logged.
     */
    private fun parseTextureMasks(parser: ICAttributeParser)
    {
        val listString = parser.getString("listTextureMasks")
        if (!(listString.isNullOrEmpty()))
        {
            val texturePaths = Regex(" ").split(listString, 0)
            val textures = texturePaths.toTypedArray()
            maskCount = textures.size
            // Each parse starts a fresh list, replacing any earlier buffers.
            this.mBitmapMaskBuffers = ArrayList<ByteBuffer>()
            var paths = textures
            for (texture in paths)
            {
                val maskPath =
                    parser.resDir.toString() + File.separatorChar + texture
                if (File(maskPath).exists())
                    {
                        val bitmap = BitmapFactory.decodeFile(maskPath)
                        val buffer = ByteBuffer.allocateDirect(bitmap.byteCount)
                        bitmap.copyPixelsToBuffer(buffer)
                        this.mBitmapMaskBuffers?.add(buffer)
                    }
                    else
                {
                    LogUtils.error(FireworksICScene::class.java.simpleName, "Can not find list resource! path: " + maskPath)
                }
            }
        }
    }

    /**
     * Empties the mask list, then lets the base class clear the background and mask buffers and
     * set them to null.
     */
    override fun destroy()
    {
        mBitmapMaskBuffers?.clear()
        super.destroy()
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * super.doParse runs first so width, height and the base expressions are set. Style and color
     * type keep their earlier codes when their attributes are absent.
     */
    override protected fun doParse(parser: ICAttributeParser)
    {
        super.doParse(parser)
        this.particlesPerEffect = parser.getInt("particleCount", DEFAULT_PARTICLE_COUNT)
        this.particleSize = parser.getFloat("particleSize",DEFAULT_PARTICLE_SIZE)
        this.particleGravity = parser.getFloat("particleGravity",DEFAULT_PARTICLE_GRAVITY)
        this.effectSize = parser.getFloat("effectSize", DEFAULT_EFFECT_SIZE)
        this.effectCount = parser.getInt("effectCount", DEFAULT_EFFECT_COUNT)
        this.effectDuration = parser.getFloat("effectDuration", DEFAULT_EFFECT_DURATION)
        this.effectSpeed = parser.getFloat("effectSpeed", DEFAULT_EFFECT_SPEED)
        this.maskTextureWidth = parser.getInt("maskTextureWidth", DEFAULT_MASK_TEXTURE_WIDTH)
        this.maskTextureHeight = parser.getInt("maskTextureHeight", DEFAULT_MASK_TEXTURE_HEIGHT)
        this.trailLength = parser.getFloat("trailLength",DEFAULT_TRAIL_LENGTH)
        this.flashIntensity = parser.getFloat("flashIntensity", DEFAULT_FLASH_INTENSITY)
        this.flashDuration = parser.getFloat("flashDuration",DEFAULT_FLASH_DURATION)
        val style = parser.getString("fireworkStyle")
        if (style != null)
        {
            this.fireworkStyle = FireworkStyle.getValue(style)
        }
        val colorType = parser.getString("fireworkColorType")
        if (colorType != null) {
            this.fireworkColorType = FireworkColorType.getValue(colorType)
        }
        this.delay = parser.getFloat("simulationDelay", DEFAULT_SIMULATION_DELAY)
        parseTextureMasks(parser)
        parseEffectColor(parser)
        parseRandomEffectColors(parser)
    }

    /**
     * Reads the fields that doParse filled, so it must run after parse. The handle it stores in
     * algo is what render later executes.
     */
    override fun prepareRenderResources(device: Long)
    {
        this.algo = RenneRixApi.createAlgo(device, this.name)
        RenneRixApi.setAlgoParami(algo, FireworksParams.WIDTH, this.width)
        RenneRixApi.setAlgoParami(algo, FireworksParams.HEIGHT, this.height)
        RenneRixApi.setAlgoParami(
            algo,
            FireworksParams.EFFECT_SHAPE_WIDTH,
            this.maskTextureWidth
        )
        RenneRixApi.setAlgoParami(
            algo,
            FireworksParams.EFFECT_SHAPE_HEIGHT,
            this.maskTextureHeight
        )
        RenneRixApi.setAlgoParami(algo, FireworksParams.EFFECT_COUNT, this.effectCount)
        RenneRixApi.setAlgoParami(algo, FireworksParams.STYLE, this.fireworkStyle)
        RenneRixApi.setAlgoParami(algo, FireworksParams.COLOR_TYPE, this.fireworkColorType)
        RenneRixApi.setAlgoParami(algo, FireworksParams.EFFECT_COUNT, this.effectCount)
        RenneRixApi.setAlgoParamf(algo,FireworksParams.EFFECT_SIZE, this.effectSize)
        RenneRixApi.setAlgoParamf(algo, FireworksParams.EFFECT_SPEED, this.effectSpeed)
        RenneRixApi.setAlgoParamf(algo, FireworksParams.EFFECT_DURATION, this.effectDuration)
        if (mBitmapMaskBuffers != null) {
            // Missing mask files are skipped while parsing, so the list can be shorter than maskCount
            for (i in 0 until minOf(this.maskCount, mBitmapMaskBuffers!!.size)) {
                // Mask i goes to parameter EFFECT_SHAPE0 + i with its byte capacity as the size,
                // so two masks fill EFFECT_SHAPE0 and EFFECT_SHAPE0 + 1.
                RenneRixApi.setAlgoParamp(
                    algo,
                    FireworksParams.EFFECT_SHAPE0 + i,
                    mBitmapMaskBuffers!![i],
                    mBitmapMaskBuffers!![i].capacity().toLong()
                )
            }
        }
        // Each color takes 4 bytes in the buffer
        effectColors?.let {
            for (i in 0 until this.colorCount) {
                // Setting the position before each relative getInt reads color i at byte i*4,
                // wherever the previous read left the buffer. With three colors, the reads are at
                // bytes 0, 4 and 8.
                it.position(i * ICAttributeParser.FOUR_BYTE)
                RenneRixApi.setAlgoParami(algo, FireworksParams.EFFECT_COLORS0 + i, it.getInt())
            }
        }

        this.rocketColor?.let {
            // An absolute read at index 0, so the buffer position is left unchanged.
            RenneRixApi.setAlgoParami(algo,FireworksParams.ROCKET_COLOR, rocketColor!!.getInt(0))
        }

        RenneRixApi.setAlgoParami(algo, FireworksParams.PARTICLES_PER_EFFECT, this.particlesPerEffect)
        RenneRixApi.setAlgoParamf(algo, FireworksParams.PARTICLE_SIZE, this.particleSize)
        RenneRixApi.setAlgoParamf(algo, FireworksParams.PARTICLE_GRAVITY, this.particleGravity)
        RenneRixApi.setAlgoParamf(algo, FireworksParams.TRAIL_LENGTH, this.trailLength)
        RenneRixApi.setAlgoParamf(algo, FireworksParams.FLASH_INTENSITY, this.flashIntensity)
        RenneRixApi.setAlgoParamf(algo, FireworksParams.FLASH_DURATION,this.flashDuration)
        // Tells the algorithm how many EFFECT_COLORS slots were filled above.
        RenneRixApi.setAlgoParami(algo, FireworksParams.COLOR_COUNT, this.colorCount)
        RenneRixApi.setAlgoParamf(algo, FireworksParams.DELAY,this.delay)
    }

    /**
     * render calls this when the stop state flips. It sends the truncated stop value, so 1.0 sends
     * 1 and 0.5 sends 0.
     */
    override fun stop()
    {
        if (this.stop != null)
        {
            RenneRixApi.setAlgoParami(
                algo,
                FireworksParams.STOPPED_STATE,
                this.stop!!.value.toInt()
            )
        }
    }

    companion object {
        /**
         * No effects are configured unless effectCount is given.
         */
        private const val DEFAULT_EFFECT_COUNT = 0
        private const val DEFAULT_EFFECT_DURATION = 1.0f
        private const val DEFAULT_EFFECT_SIZE = 1.0f
        private const val DEFAULT_EFFECT_SPEED = 1.0f
        private const val DEFAULT_FLASH_DURATION = 1.0f
        private const val DEFAULT_FLASH_INTENSITY = 1.0f
        private const val DEFAULT_MASK_TEXTURE_HEIGHT = 400
        private const val DEFAULT_MASK_TEXTURE_WIDTH = 400
        private const val DEFAULT_PARTICLE_COUNT = 30
        private const val DEFAULT_PARTICLE_GRAVITY = 0.1f
        private const val DEFAULT_PARTICLE_SIZE = 1.0f
        private const val DEFAULT_SIMULATION_DELAY = 0.0f
        private const val DEFAULT_TRAIL_LENGTH = 0.5f
    }
}
