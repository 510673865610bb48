/*
 * Exercises the two demo activities under Robolectric, plus a renderer built directly and a
 * texture pool. The tests read private fields by name through ReflectionHelpers: renderer,
 * glHandler, surfaceTexture, surface and mediaPlayer. Renaming any of them breaks these tests.
 * Work on the renderer's GL handler runs only when that handler's looper is idled, which each test
 * does after building and again after posting.
 */
package com.oplus.vfxsdk.video.smoother.example

import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import app.render5.BufferedFrameRenderer
import media.texture.FrameSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import render.TexturePool

/**
 * The two frame-smoothing demos start and show their video view, and their renderer counts each
 * frame posted to it once and hands its input surface to a callback set after its GL setup;
 * decoding and GL drawing are the device's, which has both demo videos.
 */
@RunWith(RobolectricTestRunner::class)
class VideoSmootherExampleTest {
    @Test
    fun bothDemosStartWithATextureView() {
        val app = RuntimeEnvironment.getApplication()
        // Sets a duration of 1000 ms with a preparation delay of 0, so ShadowMediaPlayer finishes
        // preparing without waiting.
        val video = ShadowMediaPlayer.MediaInfo(1000, 0)
        // ShadowMediaPlayer needs media info for each data source set on it, so both the file path
        // and the raw resource URI are registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/DCIM/test.mp4"), video)
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/sample_video")), video
        )
        listOf(VideoSmootherExample::class.java, SingleTextureViewExample::class.java).forEach {
            val controller = Robolectric.buildActivity(it).create().start()
            val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
            // The safe call turns a missing content view into null, which is not a TextureView, so
            // the assertion fails.
            assertTrue(content?.getChildAt(0) is TextureView)
            val renderer = ReflectionHelpers.getField<BufferedFrameRenderer>(controller.get(), "renderer")
            val gl = shadowOf(ReflectionHelpers.getField<Handler>(renderer, "glHandler").looper)
            // Runs the renderer's GL setup before any frame is posted.
            gl.idle()
            repeat(7) { renderer.onFrameAvailable(ReflectionHelpers.getField(renderer, "surfaceTexture")) }
            // Handles the seven posted frames; a count of 7 shows each was counted once.
            gl.idle()
            assertEquals(7L, renderer.stats.receivedCount)
            controller.destroy()
        }
    }

    @Test
    fun bothDemosResumedAndPausedWhileTheVideoPreparesLeaveItPreparing() {
        val app = RuntimeEnvironment.getApplication()
        // A preparation delay of -1 means the shadow never finishes preparing on its own, so the
        // player stays in PREPARING.
        val preparing = ShadowMediaPlayer.MediaInfo(1000, -1)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/DCIM/test.mp4"), preparing)
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/sample_video")), preparing
        )
        listOf(VideoSmootherExample::class.java, SingleTextureViewExample::class.java).forEach {
            val controller = Robolectric.buildActivity(it).create().start()
            val renderer = ReflectionHelpers.getField<BufferedFrameRenderer>(controller.get(), "renderer")
            shadowOf(ReflectionHelpers.getField<Handler>(renderer, "glHandler").looper).idle()
            val player = shadowOf(ReflectionHelpers.getField<MediaPlayer>(controller.get(), "mediaPlayer"))
            // As on a device, a call that the player's state does not allow puts it in its error state.
            player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
            // The state is still PREPARING afterwards only if neither resume nor pause made a call
            // that state forbids, since EMULATE would have moved the player to ERROR.
            controller.resume().pause()
            assertEquals(ShadowMediaPlayer.State.PREPARING, player.state)
            controller.destroy()
        }
    }

    @Test
    fun aCallbackSetAfterTheGlSetupStillGetsTheInputSurfaceOnce() {
        val renderer = BufferedFrameRenderer.Builder().setContext(RuntimeEnvironment.getApplication())
            .setBufferSize(8).setAutoStart(true).setCacheFlag(true).setTimeoutMs(50L).setLabel("Late").build()
        val gl = shadowOf(ReflectionHelpers.getField<Handler>(renderer, "glHandler").looper)
        // The GL setup finishes before the callback exists, which is the late case under test.
        gl.idle()
        val ready = mutableListOf<Surface>()
        renderer.setCallback(object : FrameSource.SurfaceCallback {
            override fun onSurfaceReady(surface: Surface) { ready += surface }
            // Any reported error fails the test.
            override fun onError(error: Exception) = throw error
        })
        gl.idle()
        assertEquals(1, ready.size)
        // The surface must be the renderer's own object, not just an equal one.
        assertSame(ReflectionHelpers.getField<Surface>(renderer, "surface"), ready[0])
        renderer.release()
    }

    /** The frame texture pool, resized twice, hands out slots of the newest size. */
    @Test
    fun aPoolResizedTwiceHandsOutSlotsOfTheNewestSize() {
        val pool = TexturePool(true, 2)
        pool.configure(1, 1)
        pool.configure(2, 2)
        // A 2 by 2 slot goes back to the pool before the last resize, so the test passes only if
        // the next acquire does not hand back that stale slot.
        pool.release(pool.acquire())
        pool.configure(3, 3)
        assertEquals(3, pool.acquire().width)
    }
}
