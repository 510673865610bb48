package interpolator

import android.view.animation.BaseInterpolator
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.spring

/**
 * Spring easing given by its response (the period, in units of the animation) and bounce (0 none,
 * towards 1 more overshoot); an initial velocity in velocityUnit units adds to the start.
 */
class CubicBezier @JvmOverloads constructor(
    private val response: Double,
    private val bounce: Double,
    private val initialVelocity: Double = 0.0,
    private val velocityUnit: Float = 1.0f,
) : BaseInterpolator() {

    override fun getInterpolation(input: Float): Float {
        val t = input.toDouble()
        val settled = 1.0 - spring(t, 1.0 / response, bounce)
        val push = if (velocityUnit != 0f) initialVelocity / velocityUnit * t * (1.0 - t) else 0.0
        return (settled + push).toFloat()
    }
}
