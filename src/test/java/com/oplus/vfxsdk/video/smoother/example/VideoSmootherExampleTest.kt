package com.oplus.vfxsdk.video.smoother.example

import android.net.Uri
import android.view.TextureView
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The two frame-smoothing demos start and show their video view; decoding and GL drawing are the
 * device's, which has both demo videos.
 */
@RunWith(RobolectricTestRunner::class)
class VideoSmootherExampleTest {
    @Test
    fun bothDemosStartWithATextureView() {
        val app = RuntimeEnvironment.getApplication()
        val video = ShadowMediaPlayer.MediaInfo(1000, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/DCIM/test.mp4"), video)
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/sample_video")), video
        )
        listOf(VideoSmootherExample::class.java, SingleTextureViewExample::class.java).forEach {
            val controller = Robolectric.buildActivity(it).create().start()
            val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
            assertTrue(content?.getChildAt(0) is TextureView)
            controller.destroy()
        }
    }
}
