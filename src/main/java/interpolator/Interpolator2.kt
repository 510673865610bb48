package interpolator

import android.view.animation.PathInterpolator

/**
 * The standard ease-in-out curve (0.33, 0, 0.67, 1) that the live-photo expand animation runs on.
 */
class Interpolator2 : PathInterpolator(0.33f, 0f, 0.67f, 1f)
