/*
 * Easing helpers that turn a progress value into an animated value. cubicBezier runs de Casteljau
 * interpolation between the fixed end points (0,0) and (1,1) and two control points given by the
 * caller, and ease, inEase, moveEase, outEase and linear call it with preset control points.
 * spring returns to when t is 0 and decays toward from, oscillating while damping is above zero.
 * lerpBezier and the PointF operators build a new PointF at each step and leave their inputs
 * unchanged.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.graphics.PointF
import math.MathUtil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * 动画曲线：三阶贝塞尔
 */

/**
 * <<< p0 ... point1 ... point2 ... p3 >>>
 * 通过point1、point2控制点改变整条曲线的形状
 */
fun cubicBezier(t: Float, point1: PointF, point2: PointF): Float {
    // Input outside 0..1 is pinned, so t = 1.5 gives the same result as t = 1.
    val _t = MathUtil.clamp(t, 0f, 1f)
    // 定义p0，p3点
    val p0 = PointF(0f, 0f)
    val p3 = PointF(1f, 1f)

    val q0 = lerpBezier(_t, p0, point1)
    val q1 = lerpBezier(_t, point1, point2)
    val q2 = lerpBezier(_t, point2, p3)

    val m0 = lerpBezier(_t, q0, q1)
    val m1 = lerpBezier(_t, q1, q2)

    // Only y of the curve point is returned; x is never used.
    return lerpBezier(_t, m0, m1).y
}

// 平滑过渡 ease in ease out
fun ease(t: Float): Float {
    // Because t is used directly as the Bezier parameter, only the control y values 0 and 1 count
    // here: y = 3t² − 2t³, so t = 0.5 gives 0.5.
    return cubicBezier(t, PointF(0.33f, 0.0f), PointF(0.67f, 1.0f))
}

// 平滑过渡
fun inEase(t: Float): Float {
    return cubicBezier(t, PointF(0.0f, 0.0f), PointF(0.1f, 1.0f))
}

// 平滑过渡
fun moveEase(t: Float): Float {
    return cubicBezier(t, PointF(0.3f, 0.0f), PointF(0.1f, 1.0f))
}

// 平滑过渡
fun outEase(t: Float): Float {
    return cubicBezier(t, PointF(0.3f, 0.0f), PointF(1.0f, 1.0f))
}

// 线性
fun linear(t: Float): Float {
    return cubicBezier(t, PointF(0.17f, 0.17f), PointF(0.83f, 0.83f))
}

fun lerpBezier(t: Float, point0: PointF, point1: PointF): PointF {
    return point0 + (point1 - point0) * t
}

operator fun PointF.plus(point: PointF): PointF {
    return PointF(x + point.x, y + point.y)
}

operator fun PointF.minus(point: PointF): PointF {
    return PointF(x - point.x, y - point.y)
}

operator fun PointF.times(t: Float): PointF {
    return PointF(x * t, y * t)
}

/**
 * 弹簧曲线
 */
fun spring(
    t: Double, frequency: Double = 0.5,
    damping: Double = 0.0, from: Double = 0.0, to: Double = 1.0
): Double {
    // 频率 2Pf
    val omega = frequency * 2 * Math.PI

    // 阻尼 zeta
    val zeta = (1 - damping).coerceIn(0.0, 1.0)

    // 底曲线
    val env = (to - from) * exp(-zeta * 2 * omega * t)

    // 计算曲线(过度阻尼、欠阻尼)
    return from + if (zeta < 1.0) {
        // Below critical damping the envelope is scaled by a cosine at the damped rate ω·sqrt(1 −
        // ζ²); for example, damping 0.2 gives ζ = 0.8 and a cosine at 0.6ω.
        env * cos(omega * sqrt(1 - zeta * zeta) * t)
    } else {
        // The default damping of 0 clamps zeta to 1, so this branch gives a plain exponential
        // decay with no overshoot.
        env
    }
}
