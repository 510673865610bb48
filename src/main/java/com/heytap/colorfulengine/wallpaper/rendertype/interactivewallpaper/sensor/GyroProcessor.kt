/*
 * Turns gyroscope readings into a clamped, smoothed 2D offset and reports whether it still differs
 * enough from its target to need another frame. updateGyroscope builds a raw offset, with ABSOLUTE
 * adding each step to a running total and RELATIVE replacing it, then eases gyroOffset toward it.
 * reset zeroes both offsets.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.sensor

import app.math2.Easing
import app.math2.Vec2
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

class GyroProcessor(
    private val mMode: Mode = Mode.ABSOLUTE
) {

    enum class Mode {
        ABSOLUTE,
        RELATIVE
    }

    companion object {
        /**
         * Scratch vector shared by every instance so that no vector is allocated per call; calls
         * across instances must not overlap.
         */
        private val TMP_GYRO_VECTOR = Vec2(0f, 0f)
    }

    private val mRawGyroOffset = Vec2(0f, 0f)
    val gyroOffset = Vec2(0f, 0f)
    var mNeedsUpdate = false

    /**
     * Starts unbounded; setGyroParams replaces it with the diagonal of the per-axis limits, and
     * only ABSOLUTE mode uses it.
     */
    private var mMaxGyroLength = Float.MAX_VALUE
    private var mMaxGyroLengthX = 1f
    private var mMaxGyroLengthY = 1f

    private var mGyroFpsThreshold = 0.0005f
    private var mGyroStrength = 0.015f
    private var mGyroDamping = 0.5f

    fun setGyroParams(
        gyroStrength: Float,
        maxGyroLength: Float,
        gyroFpsThreshold: Float,
        gyroDamping: Float
    ) {
        // The public form applies the same limit to both axes.
        setGyroParams(gyroStrength, maxGyroLength, maxGyroLength, gyroFpsThreshold, gyroDamping)
    }

    private fun setGyroParams(
        gyroStrength: Float,
        maxGyroLengthX: Float,
        maxGyroLengthY: Float,
        gyroFpsThreshold: Float,
        gyroDamping: Float
    ) {
        mGyroStrength = gyroStrength
        mMaxGyroLengthX = maxGyroLengthX
        mMaxGyroLengthY = maxGyroLengthY

        // For example, limits of 1 on both axes give a length limit of sqrt(2), about 1.414.
        mMaxGyroLength = sqrt(maxGyroLengthX * maxGyroLengthX + maxGyroLengthY * maxGyroLengthY)

        mGyroFpsThreshold = gyroFpsThreshold
        mGyroDamping = gyroDamping
    }

    /**
     * Accumulates gyroscope input into a damped offset and reports whether
     * the smoothed offset is still far enough from the raw one to need redrawing.
     */
    @JvmOverloads
    fun updateGyroscope(
        targetX: Float,
        targetY: Float,
        deltaTime: Float,
        animationDelta: Float = 0f
    ): Boolean {
        // The step is rate times strength times time, with Y negated; at the default strength
        // 0.015, a targetX of 10 and a deltaTime of 1 give 0.15.
        val nextGyroOffsetX = targetX * mGyroStrength * deltaTime
        val nextGyroOffsetY = -targetY * mGyroStrength * deltaTime
        if (mMode == Mode.ABSOLUTE) {
            mRawGyroOffset.add(nextGyroOffsetX, nextGyroOffsetY)
        } else {
            mRawGyroOffset.setXY(nextGyroOffsetX, nextGyroOffsetY)
        }
        // An animationDelta of 1 zeroes the raw offset, and 0 leaves it unchanged.
        mRawGyroOffset.scale(1f - animationDelta)

        if (mMode == Mode.ABSOLUTE) {
            // ABSOLUTE clamps the vector's length and keeps its direction; RELATIVE instead clamps
            // each axis of the smoothed offset below.
            if (mRawGyroOffset.lengthSquared() > mMaxGyroLength * mMaxGyroLength) {
                mRawGyroOffset.normalize().scale(mMaxGyroLength)
            }
        }

        // deltaTime is capped at 1 before it is scaled by mGyroDamping.
        gyroOffset.lerp(
            mRawGyroOffset,
            Easing.Linear.interpolate(deltaTime.coerceAtMost(1f) * mGyroDamping, 1f, animationDelta)
        )

        if (mMode == Mode.RELATIVE) {
            if (abs(gyroOffset.x) > mMaxGyroLengthX) {
                gyroOffset.x = sign(gyroOffset.x) * mMaxGyroLengthX
            }
            if (abs(gyroOffset.y) > mMaxGyroLengthY) {
                gyroOffset.y = sign(gyroOffset.y) * mMaxGyroLengthY
            }
        }

        TMP_GYRO_VECTOR.set(mRawGyroOffset).subtract(gyroOffset)
        // True while the raw and smoothed offsets differ by more than the threshold (0.0005 by
        // default); the result is also kept in mNeedsUpdate.
        val needShading = TMP_GYRO_VECTOR.lengthSquared() > (mGyroFpsThreshold * mGyroFpsThreshold)
        mNeedsUpdate = needShading
        return mNeedsUpdate
    }

    fun reset() {
        mRawGyroOffset.set(Vec2.zero())
        gyroOffset.set(Vec2.zero())
        mNeedsUpdate = false
    }
}
