/*
 * Sets up a fluid simulation algorithm for an interactive wallpaper scene and feeds it touch
 * input. doParse fills the tuning fields from the attribute parser, using the companion defaults
 * for any missing key. prepareRenderResources then creates the native algorithm and pushes those
 * fields to it as int or float parameters. doParse must therefore run first, or the algorithm is
 * sent the fields' zero starting values. The finger callbacks turn touches into PRESS, MOTION and
 * RELEASE events for the stored algo handle, and share a touched flag to tell a first contact from
 * a drag.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene

import app.compute.EventType
import app.compute.FluidsParams
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.ICAttributeParser
import java.lang.reflect.InvocationTargetException

/**
 * Open so that subclasses can reuse the parsing and touch handling through the protected fields
 * and the two-argument constructor.
 */
open class FluidsICScene : BaseICScene {

    /**
     * Fallbacks for doParse, used only when the parser has no value for the matching key.
     */
    companion object {
        private const val DEFAULT_SIMULATION_WIDTH = 64
        private const val DEFAULT_SIMULATION_HEIGHT = 128
        private const val DEFAULT_PRESSURE_ITERATIONS = 20
        private const val DEFAULT_DYE_RADIUS = 0.1f
        private const val DEFAULT_FORCE_RADIUS = 0.1f
        private const val DEFAULT_SPLAT_FORCE = 5000f
        private const val DEFAULT_CURL_STRENGTH = 30f
        private const val DEFAULT_PRESSURE_WARM_STARTING = 1.0f
        private const val DEFAULT_VELOCITY_DISSIPATION = 0.0f
        private const val DEFAULT_DENSITY_DISSIPATION = 0.8f
        private const val DEFAULT_BLOOM_SOFT_KNEE = 0.7f
        private const val DEFAULT_BLOOM_THRESHOLD = 0.6f
        private const val DEFAULT_SPEED = 0.05f
        private const val DEFAULT_SUNRAYS_WIDTH = 98
        private const val DEFAULT_SUNRAYS_HEIGHT = 196
    }

    /**
     * Every tuning field starts at zero and holds its real value only after doParse has run.
     */
    protected var simulationWidth: Int = 0

    protected var simulationHeight: Int = 0

    protected var pressureIterations: Int = 0

    protected var dyeRadius: Float = 0f

    protected var forceRadius: Float = 0f

    protected var splatForce: Float = 0f

    protected var curlStrength: Float = 0f

    protected var pressureWarmStarting: Float = 0f

    protected var velocityDissipation: Float = 0f

    protected var densityDissipation: Float = 0f

    /**
     * The bloom settings are private, so only this class's prepareRenderResources sends them to
     * the algorithm.
     */
    private var bloomSoftKnee: Float = 0f

    private var bloomThreshold: Float = 0f

    protected var speed: Float = 0f

    private var sunraysWidth: Int = 0

    private var sunraysHeight: Int = 0

    protected var density: Float = 0f

    /**
     * Gives the plain fluid scene its fixed name and FluidsParams.OUTPUT; subclasses pass their
     * own pair instead.
     */
    constructor() : this("fluids", FluidsParams.OUTPUT)

    constructor(name: String, output: Int) : super(name, output)

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    override fun doParse(parser: ICAttributeParser) {
        // The base-class attributes are read first, and each field below then takes the parsed
        // value or its default.
        super.doParse(parser)
        simulationWidth = parser.getInt("simulationWidth", DEFAULT_SIMULATION_WIDTH)
        simulationHeight = parser.getInt("simulationHeight", DEFAULT_SIMULATION_HEIGHT)
        speed = parser.getFloat("speed", DEFAULT_SPEED)
        pressureIterations = parser.getInt("pressureIterations", DEFAULT_PRESSURE_ITERATIONS)
        dyeRadius = parser.getFloat("dyeRadius", DEFAULT_DYE_RADIUS)
        forceRadius = parser.getFloat("forceRadius", DEFAULT_FORCE_RADIUS)
        splatForce = parser.getFloat("splatForce", DEFAULT_SPLAT_FORCE)
        curlStrength = parser.getFloat("curlStrength", DEFAULT_CURL_STRENGTH)
        pressureWarmStarting = parser.getFloat("pressureWarmStarting",
                                               DEFAULT_PRESSURE_WARM_STARTING)
        velocityDissipation = parser.getFloat("velocityDissipation",
                                              DEFAULT_VELOCITY_DISSIPATION)
        densityDissipation = parser.getFloat("densityDissipation",
                                             DEFAULT_DENSITY_DISSIPATION)
        bloomSoftKnee = parser.getFloat("bloomSoftKnee", DEFAULT_BLOOM_SOFT_KNEE)
        bloomThreshold = parser.getFloat("bloomThreshold", DEFAULT_BLOOM_THRESHOLD)
        sunraysWidth = parser.getInt("sunraysWidth", DEFAULT_SUNRAYS_WIDTH)
        sunraysHeight = parser.getInt("sunraysHeight", DEFAULT_SUNRAYS_HEIGHT)
    }

    /**
     * Returns without sending anything if either coordinate is missing. The first move after a
     * release is sent as PRESS and later moves as MOTION. Y is mirrored before injection, so a y
     * of 0.25 is sent as 0.75.
     */
    override fun onFingerMove() {
        val x = this.touchX ?: return
        val y = this.touchY ?: return
        val algoEvent = com.rennerix.ICAlgoEvent()
        if (!touched) {
            touched = true
            algoEvent.setType(EventType.PRESS)
        } else {
            algoEvent.setType(EventType.MOTION)
        }
        algoEvent.setX(x.value)
        algoEvent.setY(1.0f - y.value)
        com.rennerix.RenneRixApi.injectAlgoEvent(algo, algoEvent)
    }

    /**
     * If either coordinate is missing, this returns before clearing touched, so the next move is
     * sent as MOTION rather than PRESS.
     */
    override fun onFingerRelease() {
        val x = this.touchX ?: return
        val y = this.touchY ?: return
        val algoEvent = com.rennerix.ICAlgoEvent()
        algoEvent.setType(EventType.RELEASE)
        algoEvent.setX(x.value)
        algoEvent.setY(1.0f - y.value)
        com.rennerix.RenneRixApi.injectAlgoEvent(algo, algoEvent)
        // Cleared after the RELEASE event so that the next finger move starts a new PRESS.
        touched = false
    }

    /**
     * Creates the algorithm from the native context handle and stores it in algo, where the touch
     * callbacks find it. width and height come from the base scene and are sent apart from the
     * simulation grid size. Ints go through setAlgoParami and floats through setAlgoParamf.
     */
    override fun prepareRenderResources(context: Long) {
        algo = com.rennerix.RenneRixApi.createAlgo(context, name)
        com.rennerix.RenneRixApi.setAlgoParami(algo, FluidsParams.WIDTH, width)
        com.rennerix.RenneRixApi.setAlgoParami(algo, FluidsParams.HEIGHT, height)
        com.rennerix.RenneRixApi.setAlgoParami(algo, FluidsParams.SIM_WIDTH, simulationWidth)
        com.rennerix.RenneRixApi.setAlgoParami(algo, FluidsParams.SIM_HEIGHT, simulationHeight)
        com.rennerix.RenneRixApi.setAlgoParami(algo, FluidsParams.PRESSURE_ITERS, pressureIterations)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.DENSITY_DISSIPATION, densityDissipation)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.VELOCITY_DISSIPATION, velocityDissipation)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.PRESSURE_WARM_START, pressureWarmStarting)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.CURL_STRENGTH, curlStrength)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.SPLAT_FORCE, splatForce)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.FORCE_RADIUS, forceRadius)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.DYE_RADIUS, dyeRadius)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.BLOOM_THRESHOLD, bloomThreshold)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.BLOOM_SOFT_KNEE, bloomSoftKnee)
        com.rennerix.RenneRixApi.setAlgoParamf(algo, FluidsParams.SPEED, speed)
    }
}
