/*
 * Starts BackgroundSoundService with a SoundCommand for a 16-byte file and reaches its private
 * SoundPool through two reflective field reads. The test then reports the path as loaded and
 * checks that the shadow pool played it.
 */
package com.heytap.widgetengine.service

import android.content.Intent
import android.media.SoundPool
import com.heytap.widgetengine.cmd.SoundCommand
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundSoundServiceTest {
    /**
     * Looks up only fields declared on the object's own class, not inherited ones; the !! throws
     * if the field holds null.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

    /** The SoundCommand in the service's "command" extra is loaded into the SoundPool and played once loaded. */
    @Test
    fun startPlaysTheCommandsSound() {
        val context = RuntimeEnvironment.getApplication()
        val sound = File(context.filesDir, "tap.ogg").apply { writeBytes(ByteArray(16)) }.path
        val intent = Intent(context, BackgroundSoundService::class.java)
            .putExtra("command", SoundCommand(sound, 1f, false, false, 1))

        val service = Robolectric.buildService(BackgroundSoundService::class.java, intent).create().startCommand(0, 1).get()

        val pool = shadowOf(field(field(service, "soundManager"), "soundPool") as SoundPool)
        // The shadow pool loads nothing by itself; notifyPathLoaded delivers the load-complete
        // callback, so a play the service starts from that callback is recorded before the
        // assertion.
        pool.notifyPathLoaded(sound, true)
        assertTrue(pool.wasPathPlayed(sound))
    }
}
