/*
 * Applies a wallpaper_video through ColorfulAidlRunnable with a JSON wallpaperInfo in a Bundle,
 * and inspects the owner that ColorfulLifecycleManager then holds. The first test, for flag 2,
 * expects one result id 0. It also expects a renderer under key 2 whose config uses the
 * video/video.coz scene and a 64-byte file. The second test, for flag 1, sets WallpaperTrigger
 * flag 1 before the display is made and expects a scene change to leave no pending tasks. Both
 * tests go through the manager and trigger singletons, so state set by one is visible to the
 * other.
 */
package com.heytap.colorfulengine.wallpaper.livephoto

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import app.wallpaper2.WallpaperTrigger
import cache.KeyedCache
import com.heytap.colorfulengine.ColorfulAidlRunnable
import com.heytap.colorfulengine.ColorfulResultListener
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import com.heytap.colorfulengine.wallpaper.service.SystemHost
import contract.VideoDisplay
import lifecycle2.ColorfulLifecycleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import video.render.config.VideoRenderConfig
import java.io.File

/**
 * A live-photo video (wallpaper_video, unlock screen) applied through ColorfulAidlRunnable: the
 * owner copies the video and its unlock render is made for it with the plain video scene.
 */
@RunWith(RobolectricTestRunner::class)
class VideoLifecycleOwnerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads a private field declared on the target's exact class by reflection; the unchecked cast
     * to T is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(target: Any, name: String): T =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T

    @Test
    fun appliedVideoIsRenderedOnTheUnlockScreen() {
        SystemHost.withoutSystemUi(app)
        // The host's decoder: any file plays as a 3 s video.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // Flag 2 is the key the renderer is found under below; videoPath is the clip's file URI.
        val info = """{"wallpaperInfo":[{"flag":2,"templateType":"wallpaper_video",""" +
            """"engineWallpaperInfo":{"videoPath":"${Uri.fromFile(video)}"}}]}"""
        val results = mutableListOf<Int>()
        val listener = object : ColorfulResultListener.Stub() {
            override fun onResultCallback(id: Int, result: String) {
                results.add(id)
            }
        }
        val bundle = Bundle().apply { putString("wallpaperInfo", info) }
        // run is called directly on the test thread, not through an executor; the idle that
        // follows drains anything it posted to the main looper before the checks.
        ColorfulAidlRunnable(app, "com.example", Uri.EMPTY, listener, bundle, 0, "colorful_engine").run()
        shadowOf(Looper.getMainLooper()).idle()

        // The listener must have been called exactly once, with id 0.
        assertEquals(listOf(0), results)
        val owner = ColorfulLifecycleManager.getRuntimeLifecycleOwners()["wallpaper_video"]!!
        // The owner's renderManager keeps its renderers in a KeyedCache, and its snapshot must
        // have only key 2, the flag from the JSON.
        val renders = field<KeyedCache<VideoDisplay>>(field<Any>(owner, "renderManager"), "renderers").snapshot()
        assertEquals(setOf(2), renders.keys)
        val renderer = renders[2]!!.playerController
        val config = field<VideoRenderConfig>(renderer, "renderConfig")
        assertEquals("video/video.coz", config.cozPath)
        // config.videoPath is read as a plain file path, and its size of 64 matches the bytes
        // written to clip.mp4.
        assertTrue(File(config.videoPath).readBytes().size == 64)
    }

    @Test
    fun desktopVideoMadeWhileTheDesktopIsShownPlaysAtOnce() {
        SystemHost.withoutSystemUi(app)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Trigger flag 1 is true before the desktop display is made, and it is set back to false
        // only after the scene change below.
        WallpaperTrigger.putBooleanFlag(1, true)
        val video = File(app.cacheDir, "desk.mp4").apply { writeBytes(ByteArray(64)) }
        val info = """{"wallpaperInfo":[{"flag":1,"templateType":"wallpaper_video",""" +
            """"engineWallpaperInfo":{"videoPath":"${Uri.fromFile(video)}"}}]}"""
        val bundle = Bundle().apply { putString("wallpaperInfo", info) }
        val listener = object : ColorfulResultListener.Stub() {
            override fun onResultCallback(id: Int, result: String) {}
        }
        ColorfulAidlRunnable(app, "com.example", Uri.EMPTY, listener, bundle, 0, "colorful_engine").run()
        shadowOf(Looper.getMainLooper()).idle()

        val owner = ColorfulLifecycleManager.getRuntimeLifecycleOwners()["wallpaper_video"]!!
        // Key 1 matches the JSON flag of this desktop video.
        val view = field<KeyedCache<VideoDisplay>>(field<Any>(owner, "renderManager"), "renderers").snapshot()[1]!!
        // The scene change goes straight to the display with no looper idle before the check, so
        // an empty pendingTasks means nothing was queued to wait for later.
        view.onSceneChange(SceneInfo(prevSceneId = -1, sceneId = 3))
        WallpaperTrigger.putBooleanFlag(1, false)
        assertTrue(field<Collection<*>>(view, "pendingTasks").isEmpty())
    }
}
