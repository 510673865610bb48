/*
 * Drives AppWidgetPinnedReceiver with an explicit pin broadcast and reads the WidgetActionResult
 * it posts on the default EventBus. The pinned helper registers this test as a subscriber, sends
 * the broadcast, idles the main looper and then waits for one result, unregistering whether or not
 * a result came. The tests cover a pin that carries widget data built from a one-entry zip and a
 * pin that carries none.
 */
package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import com.heytap.colorfulengine.R
import org.robolectric.RuntimeEnvironment
import app.datastore.RenderContext
import app.widget2.WidgetActionResult
import com.heytap.widgetengine.WidgetData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.heytap.widgetengine.WidgetZips
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppWidgetPinnedReceiverTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = WidgetZips.reset(context)
    /**
     * This is a blocking queue filled by onResult, so a result posted from another thread after
     * the looper idles is still caught by the timed poll.
     */
    private val results = LinkedBlockingQueue<WidgetActionResult>()

    @Subscribe
    fun onResult(event: WidgetActionResult) {
        results.put(event)
    }

    private fun pinned(appWidgetId: Int, data: WidgetData?): WidgetActionResult {
        // Registration comes before the broadcast so that a result posted while the broadcast is
        // delivered is not missed.
        EventBus.getDefault().register(this)
        try {
            context.sendBroadcast(Intent(context, AppWidgetPinnedReceiver::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("apply_unique_key", "key9")
                .putExtra("apply_widget_data_key", data))
            shadowOf(Looper.getMainLooper()).idle()
            // A ten-second timeout makes poll return null, and !! turns that into a test failure.
            return results.poll(10, TimeUnit.SECONDS)!!
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun confirmedPinInstallsTheWidgetAndPostsSuccess() {
        val zip = File(context.cacheDir, "pin.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("theme-widget/w2_h2/widget1/manifest.xml"))
            it.write("<Widget version=\"1\" screenWidth=\"1080\"><Text name=\"t\" text=\"hi\"/></Widget>".toByteArray())
        }
        val data = WidgetData.createFromFile(RenderContext(context, context), 0, zip.path, "theme-widget/w2_h2/widget1/")

        // The system has bound the id to the provider when it confirms the pin.
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)

        val result = pinned(id, data)

        assertEquals("key9", result.uniqueKey)
        assertEquals(id, result.appWidgetId)
        assertTrue(result.failReason, result.result)
        // A successful pin leaves a base file under .widget/<id> in the external files directory.
        assertTrue(File(context.getExternalFilesDir(null), ".widget/$id/base").exists())
    }

    @Test
    fun pinWithoutWidgetDataFails() {
        // Id 6 was never created, and no data is sent; the failure shows in failReason as
        // "-10041", with result false.
        val result = pinned(6, null)
        assertEquals(false, result.result)
        assertEquals("-10041", result.failReason)
    }
}
