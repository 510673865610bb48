/*
 * Drives a video element against ShadowMediaPlayer; setUp makes every source 3000 ms long and
 * ready at once. The prepare helper gives the element program 0 and a fresh texture cache, then
 * idles the main looper so posted work is done before the checks. The player helper reads the
 * private mediaPlayer field on each call. After a second prepare it therefore returns the new
 * player, while a test can keep the old one.
 */
package fenlanex

import android.os.Looper
import app.element.TextureCache
import app.video.VideoItem
import com.oplus.tblplayer.IMediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import shader.ShaderProgram

@RunWith(RobolectricTestRunner::class)
class VideoElementTest {
    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    private fun VideoElement.prepare(): VideoElement = apply {
        prepareShader(ShaderProgram(0), TextureCache())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun video(vararg paths: String) =
        VideoElement("v", 0f, 0f, RuntimeEnvironment.getApplication()).apply { addSources(paths.map { VideoItem(it) }) }.prepare()

    private fun VideoElement.player() =
        javaClass.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(this) as IMediaPlayer

    /** What onHide stops, onShow starts again. */
    @Test
    fun shownAgainAfterHidePlays() {
        val video = video("/sdcard/a.mp4")
        video.onShow()
        video.onHide()
        video.onShow()
        assertTrue(video.player().isPlaying)
    }

    @Test
    fun sourcesAddedBeforePreparingAgainJoinThePlaylist() {
        val video = video("/sdcard/a.mp4")
        video.addSources(listOf(VideoItem("/sdcard/b.mp4")))
        // The second prepare builds a player whose playlist holds both sources in the order they
        // were added.
        video.prepare()
        assertEquals(listOf("/sdcard/a.mp4", "/sdcard/b.mp4"), video.player().playlist.map { it.uri.path })
    }

    @Test
    fun completionListenerSetWhenPlayableHearsItemEnd() {
        val video = video("/sdcard/a.mp4", "/sdcard/b.mp4")
        val ended = mutableListOf<Int>()
        video.setCompletionListener(object : VideoElement.CompletionListener {
            override fun onCompletion(index: Int) { ended.add(index) }
        })
        // Leaving item 0 for item 1 reports index 0 once.
        video.skipToPlaylistItem(1)
        assertEquals(listOf(0), ended)
    }

    @Test
    fun preparingAgainReleasesThePreviousPlayer() {
        val video = video("/sdcard/a.mp4")
        val first = video.player()
        video.prepare()
        // isPlayable is false on the kept first player, which shows it was released.
        assertFalse(first.isPlayable)
    }
}
