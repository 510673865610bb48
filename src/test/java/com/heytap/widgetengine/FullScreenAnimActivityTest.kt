/*
 * Checks that a click on a widget button whose trigger holds a FullScreenCommand starts
 * FullScreenAnimActivity, and that the activity renders the zip's fullscreen.xml. The widget is
 * installed through WidgetZips and drawn by an explicit update broadcast; the test then polls for
 * the started intent and builds the activity from it.
 */
package com.heytap.widgetengine

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.datastore.R
import com.heytap.widgetengine.home.Widget22
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullScreenAnimActivityTest {
    /**
     * Depth-first search that returns the first Button in child order, or null when the tree has
     * none.
     */
    private fun button(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it)) }
        else -> null
    }

    /** A FullScreenCommand on the widget's button opens FullScreenAnimActivity, which shows the widget's fullscreen.xml. */
    @Test
    fun fullScreenCommandOpensTheAnimation() {
        val context = RuntimeEnvironment.getApplication()
        WidgetZips.reset(context)
        val manifest = """<Widget screenWidth="1080">
  <Button name="open" x="10" y="10" w="280" h="80" text="Open">
    <Triggers><Trigger action="click"><FullScreenCommand address="anim"/></Trigger></Triggers>
  </Button>
</Widget>"""
        val fullScreen = """<Widget><Text name="big" x="0" y="0" w="1000" h="200" text="Full" size="40" color="#ffffffff"/></Widget>"""
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        WidgetZips.install(context, id, WidgetZips.write(context, manifest, mapOf("fullscreen.xml" to fullScreen)))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, Widget22::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // awaitView only returns a view that contains a Button, so the !! cannot fail here.
        button(WidgetZips.awaitView(context, id) { button(it) != null })!!.performClick()

        var started: Intent? = null
        // The click is handled off the main thread, so this polls up to 600 times at 50 ms, about
        // 30 s, for the started intent.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(context).nextStartedActivity
            if (started != null) break
            Thread.sleep(50)
        }
        assertEquals(FullScreenAnimActivity::class.java.name, started!!.component!!.className)
        val activity = Robolectric.buildActivity(FullScreenAnimActivity::class.java, started).setup().get()

        assertFalse(activity.isFinishing)
        assertTrue(WidgetZips.texts(activity.window.decorView).toString(), "Full" in WidgetZips.texts(activity.window.decorView))

        // A periodic refresh keeps the animation's start.
        val start = activity.startTime
        // Robolectric's SystemClock.sleep moves the clock 1000 ms, so a refresh that reset the
        // start would give a different startTime.
        SystemClock.sleep(1000)
        activity.updateContentView()
        assertEquals(start, activity.startTime)
    }
}
