/*
 * Extends the fluid scene with several smoke sources, each with a position, a direction and an
 * RGBA color. doParse runs the fluid parsing and then reads four float arrays and a color array.
 * Each array narrows smokeCount to the smallest positive count seen. prepareRenderResources sends
 * the shared fluid values under SmokeParams ids, leaving out bloom. It then sends each source's
 * position and direction at a base id plus its index, and one 16-byte color buffer per source.
 * stop forwards the stop value as an int parameter.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene

import app.compute.SmokeParams
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.ICAttributeParser
import com.rennerix.RenneRixApi
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class SmokeICScene : FluidsICScene("smoke", SmokeParams.OUTPUT) {

    /**
     * Each array stays null when its attribute is missing, and prepareRenderResources checks for
     * that before use.
     */
    private var smokeColors: FloatBuffer? = null

    private var directionsX: FloatBuffer? = null

    private var directionsY: FloatBuffer? = null

    private var sourcesX: FloatBuffer? = null

    private var sourcesY: FloatBuffer? = null

    /**
     * The number of sources sent to the algorithm; it starts at 0 and is changed only by
     * updateSmokeCount.
     */
    private var smokeCount: Int = 0

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * The X and Y arrays are read on their own; a missing one leaves its field null and does not
     * change the count.
     */
    private fun parseDirections(parser: ICAttributeParser) {
        val directionXArrayWrapper =
            parser.parseFloatBuffer(
                "directionsX",
                byteOrder
            )
        if (directionXArrayWrapper != null) {
            directionsX = directionXArrayWrapper.buffer
            updateSmokeCount(directionXArrayWrapper.count)
        }
        val directionYArrayWrapper =
            parser.parseFloatBuffer(
                "directionsY",
                byteOrder
            )
        if (directionYArrayWrapper != null) {
            directionsY = directionYArrayWrapper.buffer
            updateSmokeCount(directionYArrayWrapper.count)
        }
    }

    /**
     * The color count also narrows smokeCount, so there are never more sources than colors that
     * were parsed.
     */
    private fun parseSmokeColors(parser: ICAttributeParser) {
        val smokeColorsWrapper =
            parser.parseRgbaColors(
                "smokeColors",
                byteOrder
            )
        if (smokeColorsWrapper != null) {
            smokeColors = smokeColorsWrapper.buffer
            updateSmokeCount(smokeColorsWrapper.count)
        }
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    private fun parseSources(parser: ICAttributeParser) {
        val sourceXArrayWrapper =
            parser.parseFloatBuffer(
                "sourcesX",
                byteOrder
            )
        if (sourceXArrayWrapper != null) {
            sourcesX = sourceXArrayWrapper.buffer
            updateSmokeCount(sourceXArrayWrapper.count)
        }
        val sourceYArrayWrapper =
            parser.parseFloatBuffer(
                "sourcesY",
                byteOrder
            )
        if (sourceYArrayWrapper != null) {
            sourcesY = sourceYArrayWrapper.buffer
            updateSmokeCount(sourceYArrayWrapper.count)
        }
    }

    /**
     * Keeps the smallest positive count. Zero or negative counts are ignored, and the first
     * positive count is taken as is. For example, counts 3, 4 and 2 leave smokeCount at 3, then 3,
     * then 2. The value is never reset, so a second parse on the same instance can only keep it or
     * lower it.
     */
    private fun updateSmokeCount(count: Int) {
        if (count <= 0) {
            return
        }
        if (smokeCount == count) {
            return
        }
        if (smokeCount > 0) {
            smokeCount = smokeCount.coerceAtMost(count)
        } else {
            smokeCount = count
        }
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    override fun doParse(parser: ICAttributeParser) {
        super.doParse(parser)
        // The order of these calls does not change smokeCount, because taking the minimum gives
        // the same result in any order.
        parseSmokeColors(parser)
        parseDirections(parser)
        parseSources(parser)
    }

    override fun prepareRenderResources(context: Long) {
        algo = com.rennerix.RenneRixApi.createAlgo(context, name)
        com.rennerix.RenneRixApi.setAlgoParami(algo, SmokeParams.WIDTH, width)
        com.rennerix.RenneRixApi.setAlgoParami(algo, SmokeParams.HEIGHT, height)
        com.rennerix.RenneRixApi.setAlgoParami(algo, SmokeParams.SIM_WIDTH, simulationWidth)
        com.rennerix.RenneRixApi.setAlgoParami(algo, SmokeParams.SIM_HEIGHT, simulationHeight)
        com.rennerix.RenneRixApi.setAlgoParami(algo, SmokeParams.PRESSURE_ITERS, pressureIterations)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.DENSITY_DISSIPATION, densityDissipation)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.VELOCITY_DISSIPATION, velocityDissipation)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.PRESSURE_WARM_START, pressureWarmStarting)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.CURL_STRENGTH, curlStrength)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.SPLAT_FORCE, splatForce)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.FORCE_RADIUS, forceRadius)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.DYE_RADIUS, dyeRadius)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.SPEED, speed)

        var sourceX: FloatBuffer? = sourcesX
        var sourceY: FloatBuffer? = sourcesY
        var directionX: FloatBuffer? = directionsX
        var directionY: FloatBuffer? = directionsY
        // Positions and directions are sent only if all four arrays exist; if any one is missing,
        // none of them is sent. get(it) reads by absolute index and leaves the buffer positions
        // unchanged. With smokeCount 2, ids base+0 and base+1 are set on each axis.
        if (sourceX != null && sourceY != null && directionX != null && directionY != null) {
            repeat(smokeCount) {
                com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.SMOKE_SOURCES_X_BASE + it, sourceX.get(it))
                com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.SMOKE_SOURCES_Y_BASE + it, sourceY.get(it))
                com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.SMOKE_DIRECTIONS_X_BASE + it, directionX.get(it))
                com.rennerix.RenneRixApi.setAlgoParamf(algo, SmokeParams.SMOKE_DIRECTIONS_Y_BASE + it, directionY.get(it))
            }
        }

        // One 16-byte buffer (4 floats, RGBA) per smoke source
        val buffers = arrayOfNulls<ByteBuffer>(smokeCount)
        // Direct buffers in native byte order; allocateDirect fills them with zeros, so a source
        // with no color data is sent all-zero RGBA.
        repeat(smokeCount) {
            buffers[it] = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.nativeOrder())
        }

        var smokeColorsEntity: FloatBuffer? = smokeColors
        if (smokeColorsEntity != null) {
            // Copies at most four floats per source, and reads colors with relative get from the
            // buffer's current position. index / 4 picks the target buffer: floats 0 to 3 go to
            // buffer 0 and floats 4 to 7 go to buffer 1. With smokeCount 2 and 12 color floats,
            // only 8 are copied.
            for (index in 0 until minOf(smokeColorsEntity.capacity(), smokeCount * 4)) {
                val color = smokeColorsEntity.get()
                val buffer = buffers[index / 4]
                buffer?.putFloat(color)
            }
        }
        // putFloat leaves each buffer's position at 16, so a rewind is needed before the contents
        // can be read from byte 0.
        repeat(smokeCount) { buffers[it]?.rewind() }
        repeat(smokeCount) { i -> RenneRixApi.setAlgoParamp(algo, SmokeParams.SMOKE_BUFFERS_BASE + i, buffers[i], (4 * 4).toLong()) }
    }

    /**
     * Does not call the base stop. It acts only when stop is non-null, and sends its value as an
     * int to the STOP parameter.
     */
    override fun stop() {
        stop?.let {
            RenneRixApi.setAlgoParami(algo, SmokeParams.STOP, it.value.toInt())
        }
    }
}
