/*
 * Pairs a SceneManager with three mutable lists, each starting empty, for FloatAnimator,
 * Vector3ValueAnimator and Vector3Animator instances.
 */
package app.wallpaper.scene

import app.animation.FloatAnimator
import app.animation.Vector3Animator
import app.animation.Vector3ValueAnimator
import app.scene3.SceneManager

class SceneRegistry(private val sceneManager: SceneManager) {

    private val listeners: MutableList<FloatAnimator> = mutableListOf()
    private val callbacks: MutableList<Vector3ValueAnimator> = mutableListOf()
    private val observers: MutableList<Vector3Animator> = mutableListOf()
}
