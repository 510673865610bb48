/*
 * Checks the visibility messages that the desktop and unlock live-photo engines put on MessageBus.
 * listen adds a handler that records each WallpaperVisibleMessage, and stop removes it so handlers
 * from finished tests do not pile up on the shared bus. showAndHide creates an engine from a
 * service, binds it with a screen flag, reports visible twice and then hidden, and drains the main
 * looper. The tests compare the recorded messages. For the desktop service they also check
 * WallpaperTrigger flag 1 and the running state across create and destroy.
 */
package com.heytap.colorfulengine.wallpaper.livephoto.services

import android.content.Context
import android.os.Looper
import android.service.wallpaper.WallpaperService
import org.robolectric.RuntimeEnvironment
import app.bus.MessageBus
import app.bus.MessageHandler
import app.wallpaper.message.WallpaperVisibleMessage
import app.wallpaper2.WallpaperTrigger
import com.heytap.colorfulengine.wallpaper.livephoto.services.desktop.DesktopLivePhotoWallpaperService
import com.heytap.colorfulengine.wallpaper.livephoto.services.unlock.UnlockLivePhotoWallpaperService
import com.heytap.colorfulengine.wallpaper.service.SystemHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LivePhotoWallpaperServiceTest {
    private val received = mutableListOf<WallpaperVisibleMessage>()
    /**
     * Keeps messages in the order the bus delivers them to this handler.
     */
    private val handler = object : MessageHandler<WallpaperVisibleMessage>() {
        override fun handle(message: WallpaperVisibleMessage) {
            received.add(message)
        }
    }

    @Before
    fun listen() {
        SystemHost.withoutSystemUi(RuntimeEnvironment.getApplication())
        // getOrPut creates the handler list when the bus has none for this message type, so adding
        // works on an empty bus.
        MessageBus.handlers.getOrPut(WallpaperVisibleMessage::class.java) { ArrayList() }.add(handler)
    }

    @After
    fun stop() {
        MessageBus.handlers[WallpaperVisibleMessage::class.java]?.remove(handler)
    }


    private fun showAndHide(service: WallpaperService, which: Int) {
        val engine = service.onCreateEngine()
        SystemHost.bind(engine, which)
        engine.onVisibilityChanged(true)
        engine.onVisibilityChanged(true)
        engine.onVisibilityChanged(false)
        // Drains the main looper so messages posted there reach the handler before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun desktopEngineRoutesItsVisibility() {
        val controller: ServiceController<DesktopLivePhotoWallpaperService> =
            Robolectric.buildService(DesktopLivePhotoWallpaperService::class.java).create()
        assertTrue(DesktopLivePhotoWallpaperService.isRunning())
        showAndHide(controller.get(), 1)
        // The first call after creation only records the state.
        assertEquals(listOf(WallpaperVisibleMessage(1, true), WallpaperVisibleMessage(1, false)), received)
        assertFalse(WallpaperTrigger.getBooleanFlag(1))
        controller.destroy()
        assertFalse(DesktopLivePhotoWallpaperService.isRunning())
    }

    @Test
    fun unlockEngineCoversBothScreensUnlessTheDesktopIsHidden() {
        val service = Robolectric.buildService(UnlockLivePhotoWallpaperService::class.java).create().get()
        showAndHide(service, 2)
        // The unlock engine is bound with flag 2, but its first message carries 3 while
        // unlock_desktop_show has not been written.
        assertEquals(3, received.first().flag)

        // Clears the first run's messages so the second check sees only the run after the
        // preference change.
        received.clear()
        // Written with commit, so the value is stored before the engine is shown again.
        service.getSharedPreferences("sp_live_photo_wallpaper", Context.MODE_PRIVATE).edit()
            .putBoolean("unlock_desktop_show", false).commit()
        showAndHide(service, 2)
        assertEquals(2, received.first().flag)
    }
}
