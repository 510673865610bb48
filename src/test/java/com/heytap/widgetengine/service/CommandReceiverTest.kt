/*
 * Drives one home-screen widget end to end under Robolectric. It resets the widget store, creates
 * a Widget22 id, installs a WidgetZips package for that id and broadcasts an update for it. It
 * then waits for a rendered view holding a button, clicks it and polls the widget's store until
 * taps is 1.
 */
package com.heytap.widgetengine.service

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.datastore.R
import app.datastore.WidgetKeys
import com.heytap.widgetengine.WidgetZips
import com.heytap.widgetengine.home.Widget22
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommandReceiverTest {
    /**
     * Searches depth-first in child order and returns the first Button met, or null when the tree
     * holds none.
     */
    private fun button(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it)) }
        else -> null
    }

    /** Tapping the widget's button reaches CommandReceiver, which runs its VariableCommand (taps = taps + 1) into the widget's store. */
    @Test
    fun tapRunsTheButtonsCommands() {
        val context = RuntimeEnvironment.getApplication()
        WidgetZips.reset(context)
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        WidgetZips.install(context, id, WidgetZips.write(context))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, Widget22::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        val view = WidgetZips.awaitView(context, id) { button(it) != null }

        button(view)!!.performClick()

        val store = WidgetKeys.getWidget(context, id)
        // Allows up to 600 rounds of about 50 ms each, roughly 30 s. Each round idles the main
        // looper so posted work runs, then sleeps so other threads can advance. The return ends
        // the test early as passed; otherwise the assertion below reports the last value.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (store.getDouble("taps") == 1.0) return
            Thread.sleep(50)
        }
        assertEquals(1.0, store.getDouble("taps"))
    }
}
