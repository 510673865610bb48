/*
 * Sets up a raindrop algorithm from parsed attributes. doParse reads the output resolution and
 * four particle settings, and falls back to the companion defaults for any missing key.
 * prepareRenderResources creates the algorithm under the scene's name and sends the values as int
 * or float parameters. It then hands over the background and mask buffers by reference, each with
 * its capacity as the length.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene

import app.compute.RainDropsParams as RaindropsParams
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.ICAttributeParser
import java.lang.reflect.InvocationTargetException

class RaindropsICScene : BaseICScene("raindrops", RaindropsParams.OUTPUT) {

    companion object {
        private const val DEFAULT_WIDTH = 540
        private const val DEFAULT_HEIGHT = 1206
        private const val DEFAULT_PARTICLE_DENSITY = 0.1f
        private const val DEFAULT_PARTICLE_SIZE = 1.0f
        private const val DEFAULT_SIMULATION_DELAY = 0.125f
        private const val DEFAULT_EFFECT_SPEED = 1.0f
    }

    /**
     * These four values are zero until doParse fills them and are read only by
     * prepareRenderResources.
     */
    private var density: Float = 0f

    private var size: Float = 0f

    private var delay: Float = 0f

    private var speed: Float = 0f

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    override fun doParse(parser: ICAttributeParser) {
        super.doParse(parser)
        // Overwrites the base scene's width and height with this scene's own keys, so the output
        // size defaults to 540 by 1206 whatever the base parse produced.
        width = parser.getInt("outputResolutionX", DEFAULT_WIDTH)
        height = parser.getInt("outputResolutionY", DEFAULT_HEIGHT)
        density = parser.getFloat("particleDensity", DEFAULT_PARTICLE_DENSITY)
        size = parser.getFloat("particleSize", DEFAULT_PARTICLE_SIZE)
        delay = parser.getFloat("simulationDelay", DEFAULT_SIMULATION_DELAY)
        speed = parser.getFloat("effectSpeed", DEFAULT_EFFECT_SPEED)
    }

    override fun prepareRenderResources(context: Long) {
        algo = com.rennerix.RenneRixApi.createAlgo(context, name)
        com.rennerix.RenneRixApi.setAlgoParami(algo, RaindropsParams.WIDTH, width)
        com.rennerix.RenneRixApi.setAlgoParami(algo, RaindropsParams.HEIGHT, height)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, RaindropsParams.DENSITY, density)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, RaindropsParams.SIZE, size)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, RaindropsParams.DELAY, delay)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, RaindropsParams.SPEED, speed)

        // Each buffer is optional: a null background or mask is not sent at all, and no error is
        // raised.
        this.srcTextureBuffer?.let {
            com.rennerix.RenneRixApi.setAlgoParamp(
                algo,
                RaindropsParams.BG_BUFFER,
                it,
                it.capacity().toLong()
            )
        }
        this.maskTextureBuffer?.let {
            com.rennerix.RenneRixApi.setAlgoParamp(
                algo,
                RaindropsParams.MASK_BUFFER,
                it,
                it.capacity().toLong()
            )
        }
    }
}
