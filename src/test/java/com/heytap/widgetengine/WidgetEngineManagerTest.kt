/*
 * Checks that a complete memory trim removes a rendered widget's root from RootRegistry. The
 * default test widget is installed, drawn by an update broadcast, and its root must be registered
 * before the trim is tried.
 */
package com.heytap.widgetengine

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ComponentCallbacks2
import android.content.Intent
import app.datastore.R
import com.heytap.widgetengine.home.Widget22
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetEngineManagerTest {
    /** A complete memory trim from the process drops the rendered widget roots. */
    @Test
    fun trimMemoryCompleteDropsRenderedRoots() {
        val context = RuntimeEnvironment.getApplication()
        WidgetZips.reset(context)
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        WidgetZips.install(context, id, WidgetZips.write(context))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, Widget22::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The default manifest's text is bound to the title input, whose value is "Hello".
        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }
        assertNotNull(ScreenElementRoot.RootRegistry.getRoot(id))

        // A root still drawing on a worker is kept; the trim is repeated once the work is done.
        repeat(100) {
            // Tried up to 100 times, each followed by a main-looper idle and a 50 ms sleep, about
            // 5 s; it returns at the first trim that leaves no root, otherwise the assertion below
            // fails.
            WidgetEngineManager.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            if (ScreenElementRoot.RootRegistry.getRoot(id) == null) return
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertNull(ScreenElementRoot.RootRegistry.getRoot(id))
    }
}
