/*
 * Checks that a widget whose render failed because its resource zip could not be read is drawn
 * again when ACTION_USER_PRESENT arrives. The zip is moved away before the update, so the first
 * render shows the uninstall error text. It is then moved back before the unlock broadcast, so the
 * replayed render can read it and show "Hello".
 */
package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import app.datastore.R
import app.datastore.ResString
import com.heytap.widgetengine.WidgetZips
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BootCompleteHandlerTest {
    /** A widget whose update failed before the first unlock (its file not readable yet) is drawn again at USER_PRESENT. */
    @Test
    fun unlockReplaysTheFailedWidget() {
        val context = RuntimeEnvironment.getApplication()
        WidgetZips.reset(context)
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        val zip = WidgetZips.write(context)
        // renameTo moves the zip off the path that install records, so the render finds no file
        // there.
        val locked = File(zip.path + ".locked").also { zip.renameTo(it) }
        WidgetZips.install(context, id, zip)
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, Widget22::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        WidgetZips.awaitView(context, id) { context.getString(ResString.errorStateThemestoreUninstall) in WidgetZips.texts(it) }

        // The file is restored before the broadcast, because the replay reads the same recorded
        // path.
        locked.renameTo(zip)
        context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))

        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }
    }
}
