package com.heytap.widgetengine.service

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetBackgroundServiceTest {
    /** Once started, the refresh service listens for the screen coming on and the user unlocking. */
    @Test
    fun startListensForScreenOnAndUnlock() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildService(WidgetBackgroundService::class.java, Intent(app, WidgetBackgroundService::class.java)).create().startCommand(0, 1)

        val actions = shadowOf(app).registeredReceivers.flatMap { w -> (0 until w.intentFilter.countActions()).map { w.intentFilter.getAction(it) } }
        assertTrue(actions.toString(), Intent.ACTION_SCREEN_ON in actions)
        assertTrue(actions.toString(), Intent.ACTION_USER_PRESENT in actions)
    }

    /** A stopped refresh service stops listening, so a later start does not listen twice. */
    @Test
    fun destroyStopsListening() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildService(WidgetBackgroundService::class.java, Intent(app, WidgetBackgroundService::class.java)).create().startCommand(0, 1).destroy()

        assertEquals(0, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) })
    }
}
