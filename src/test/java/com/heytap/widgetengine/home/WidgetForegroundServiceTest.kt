/*
 * Creating WidgetForegroundService through Robolectric must already put it in the foreground. The
 * test reads the notification its shadow recorded and checks that notification's channel id and
 * title.
 */
package com.heytap.widgetengine.home

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetForegroundServiceTest {
    /** Started in the foreground, the service posts its keep-alive notification on the quiet "Widget" channel. */
    @Test
    fun startsInTheForegroundWithItsNotification() {
        val service = Robolectric.buildService(WidgetForegroundService::class.java).create().get()

        // Only onCreate has run, so the foreground call has to come from it; without one this is
        // null and the next line throws.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("10", notification.channelId)
        assertEquals("Widgets", notification.extras.getString(Notification.EXTRA_TITLE))
    }
}
