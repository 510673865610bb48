package app.animation

import android.os.Looper
import app.render.element.SceneElement
import app.scene3.SceneManager
import app.wallpaper.scene.EmptyAnimatorListener
import fenlanex.AnimatedSprite
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    /** A position tween run again on an element tells only its new caller that it ended, not the earlier one again. */
    @Test
    fun aSecondMoveEndsOnlyForItsOwnCaller() {
        val element = SceneElement<AnimatedSprite>(SceneManager(RuntimeEnvironment.getApplication(), 1080, 2400))
        element.setContent(AnimatedSprite("s"))
        val ends = mutableListOf<String>()
        for ((name, start) in listOf("first" to 1000L, "second" to 2000L)) {
            val tween = element.tweenPos(1f, 1f, 100, listener = object : EmptyAnimatorListener() {
                override fun onAnimationEnd(animator: BaseAnimator) {
                    ends.add(name)
                }
            })!!
            tween.update(start)
            tween.update(start + 200)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("first", "second"), ends)
    }
}
