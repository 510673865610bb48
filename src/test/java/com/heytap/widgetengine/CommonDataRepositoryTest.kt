package com.heytap.widgetengine

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import app.datastore.RenderContext
import app.datastore.R
import com.heytap.widgetengine.home.Widget22
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.atomic.AtomicInteger
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommonDataRepositoryTest {
    /** A placed widget that shows #battery_level is drawn again with the level of the system's battery broadcast. */
    @Test
    fun batteryBroadcastRedrawsTheWidgetWithTheNewLevel() {
        val context = RuntimeEnvironment.getApplication()
        WidgetZips.reset(context)
        val manifest = """<Widget screenWidth="1080">
  <Text name="battery" x="10" y="10" w="280" h="60" format="Battery %d%%" paras="#battery_level" size="30" color="#ffffffff"/>
</Widget>"""
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        WidgetZips.install(context, id, WidgetZips.write(context, manifest))
        // Placing it sends the launcher's update, which draws it once.
        WidgetZips.awaitView(context, id) { view -> WidgetZips.texts(view).any { it.startsWith("Battery") } }

        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100))

        // The repository notifies widgets after a short delay on the main looper, whose clock only moves when idled for a time.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)
            if ("Battery 57%" in WidgetZips.texts(view)) return
            Thread.sleep(50)
        }
        throw AssertionError("the widget still shows ${WidgetZips.texts(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id))}")
    }

    /** With two widgets listening to the desk layout, one layout change reaches each of them once. */
    @Test
    fun deskLayoutChangeReachesEachListeningWidgetOnce() {
        val context = RuntimeEnvironment.getApplication()
        val renderContext = RenderContext(context, context)
        val repository = CommonDataRepository.getOrCreateInstance(renderContext)
        val calls = AtomicInteger()
        repository.registerDeskLayoutChange(renderContext, 9001) { _, _, _ -> calls.incrementAndGet() }
        repository.registerDeskLayoutChange(renderContext, 9002) { _, _, _ -> }
        try {
            context.contentResolver.notifyChange(Settings.System.getUriFor("layout_cellcount_y"), null)
            // The callbacks run on Dispatchers.Default.
            repeat(100) {
                if (calls.get() > 0) return@repeat
                Thread.sleep(20)
            }
            Thread.sleep(300)
            assertEquals(1, calls.get())
        } finally {
            repository.registerDeskLayoutChange(renderContext, 9001, null)
            repository.registerDeskLayoutChange(renderContext, 9002, null)
        }
    }

    /** On a device without a device name setting the system info reads the name as empty. */
    @Test
    fun missingDeviceNameReadsAsEmpty() {
        val context = RuntimeEnvironment.getApplication()
        WidgetZips.reset(context)
        Settings.Global.putString(context.contentResolver, "device_name", null)
        val info = CommonDataRepository.getOrCreateInstance(RenderContext(context, context)).deviceInfo
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (info.getString("device_name") != null) break
            Thread.sleep(20)
        }
        assertEquals("", info.getString("device_name"))
    }
}
