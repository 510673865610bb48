package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.ImageView
import android.view.View
import android.view.ViewGroup
import app.datastore.R
import com.heytap.widgetengine.WidgetZips
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Widget22Test {
    private fun hasImage(view: View): Boolean =
        view is ImageView || view is ViewGroup && (0 until view.childCount).any { hasImage(view.getChildAt(it)) }

    /** The launcher's APPWIDGET_UPDATE to Widget22 shows the installed theme widget: its image, its bound text and its button. */
    @Test
    fun updateShowsTheInstalledThemeWidget() {
        val context = RuntimeEnvironment.getApplication()
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        WidgetZips.install(context, id, WidgetZips.write(context))

        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(ComponentName(context, Widget22::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )

        val view = WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }
        assertTrue(WidgetZips.texts(view).contains("Tap"))
        assertTrue(hasImage(view))
    }
}
