package app.animation

import fenlanex.AnimatedSprite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tweens a scene element runs (SceneElement.tweenAlpha/Pos/Scale) reach its sprite: fade, position and scale. */
@RunWith(RobolectricTestRunner::class)
class SceneTweenTest {
    @Test
    fun tweensDriveTheSprite() {
        val sprite = AnimatedSprite("s")
        val fade = FloatAnimator().apply { setStartValues(0f); setEndValues(1f); setDuration(400); setStartDelay(100) }
        val move = Vector3ValueAnimator().apply { setStartValues(0f, 0f, 0f); setEndValues(4f, 8f, 2f); setDuration(400) }
        val scale = Vector3Animator().apply { setStartValues(1f, 1f, 1f); setEndValues(3f, 3f, 1f); setDuration(400) }
        val animators = listOf(fade, move, scale)
        animators.forEach { it.addTarget(sprite); it.start(); it.update(1000) }
        animators.forEach { it.update(1000) }
        assertEquals(0f, sprite.getTranslateX(), 0f)
        animators.forEach { it.update(1300) }
        // The fade's first frame past its delay starts it at its start value.
        assertEquals(0f, sprite.getOpacity(), 0f)
        assertEquals(3f, sprite.getTranslateX(), 1e-4f)
        assertEquals(2.5f, sprite.getScaleX(), 1e-4f)
        animators.forEach { it.update(1600) }
        assertEquals(1f, sprite.getOpacity(), 0f)
        assertEquals(8f, sprite.getTranslateY(), 0f)
        assertEquals(false, fade.isActive())
    }

    /** A paused tween holds still through the pause and, once resumed, goes on from where it paused. */
    @Test
    fun resumedTweenGoesOnFromWhereItPaused() {
        val sprite = AnimatedSprite("s")
        val move = Vector3ValueAnimator().apply { setStartValues(0f, 0f, 0f); setEndValues(4f, 8f, 2f); setDuration(400) }
        move.addTarget(sprite)
        move.start()
        move.update(1000)
        move.update(1100)
        assertEquals(1f, sprite.getTranslateX(), 1e-4f)
        move.pause()
        move.update(1100)
        move.update(1500)
        move.resume()
        move.update(1600)
        assertEquals(1f, sprite.getTranslateX(), 1e-4f)
    }
}
