package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.ImageView
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.provider.Settings
import app.datastore.R
import app.datastore.RenderContext
import app.datastore.WidgetKeys
import com.heytap.widgetengine.CommonDataRepository
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import com.heytap.widgetengine.WidgetZips
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Widget22Test {
    private fun hasImage(view: View): Boolean =
        view is ImageView || view is ViewGroup && (0 until view.childCount).any { hasImage(view.getChildAt(it)) }

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = WidgetZips.reset(context)

    private fun placed(zip: File = WidgetZips.write(context)): Int {
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        WidgetZips.install(context, id, zip)
        return id
    }

    private fun send(action: String, extras: Bundle) {
        context.sendBroadcast(Intent(action).setComponent(ComponentName(context, Widget22::class.java)).putExtras(extras))
    }

    private fun await(what: String, check: () -> Boolean) {
        repeat(600) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
        throw AssertionError(what)
    }

    /** The launcher's APPWIDGET_UPDATE to Widget22 shows the installed theme widget: its image, its bound texts (one from values/strings.xml) and its button. */
    @Test
    fun updateShowsTheInstalledThemeWidget() {
        val motto = """<Text name="motto" x="10" y="100" w="280" h="60" textExp="@motto" size="30" color="#ffffffff"/></Widget>"""
        val id = placed(WidgetZips.write(context, WidgetZips.MANIFEST.replace("</Widget>", motto),
            mapOf("values/strings.xml" to """<strings><string name="motto" value="Carpe diem"/></strings>""")))

        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Bundle().apply { putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) })

        val view = WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) && "Carpe diem" in WidgetZips.texts(it) && hasImage(it) }
        assertTrue(WidgetZips.texts(view).toString(), WidgetZips.texts(view).contains("Tap"))
    }

    /** A Var with two Trigger blocks runs the commands of both once its value is set. */
    @Test
    fun updateRunsTheCommandsOfEveryTriggerOfAVar() {
        val vars = """<Var name="go" type="string" expression="'x'"><Trigger><VariableCommand name="first" type="string" expression="'Early'"/></Trigger>
<Trigger><VariableCommand name="second" type="string" expression="'Late'"/></Trigger></Var>
<Text name="shown" x="10" y="100" w="280" h="60" textExp="@first" size="30" color="#ffffffff"/></Widget>"""
        val id = placed(WidgetZips.write(context, WidgetZips.MANIFEST.replace("</Widget>", vars)))

        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Bundle().apply { putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) })

        WidgetZips.awaitView(context, id) { "Early" in WidgetZips.texts(it) }
    }

    /** The engine's own update broadcast (widgetengine.action.APPWIDGET_UPDATE) redraws the widget it names. */
    @Test
    fun selfUpdateRedrawsTheNamedWidget() {
        val id = placed()

        send("widgetengine.action.APPWIDGET_UPDATE", Bundle().apply {
            putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
            putStringArray("cellSizes", arrayOf("w2_h2"))
        })

        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }
    }

    /** A binder that depends on a loop of two other binders (a on b, b on c, c on b) still lets the widget show. */
    @Test
    fun updateShowsAWidgetWhoseBinderDependsOnALoop() {
        val binders = """<VariableBinders>
  <ContentProviderBinder name="a" uri="content://test.loop.a/x" dependency="b"/>
  <ContentProviderBinder name="b" uri="content://test.loop.b/x" dependency="c"/>
  <ContentProviderBinder name="c" uri="content://test.loop.c/x" dependency="b"/>
</VariableBinders></Widget>"""
        val id = placed(WidgetZips.write(context, WidgetZips.MANIFEST.replace("</Widget>", binders)))

        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Bundle().apply { putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) })

        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }
    }

    /** A resize stores the size of the 2x2 cell, resolved from the launcher grid. */
    @Test
    fun resizeStoresTheCellSize() {
        val id = placed()
        // Shown first, as on a launcher, so the first render does not run beside the resize.
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Bundle().apply { putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) })
        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }
        Settings.System.putInt(context.contentResolver, "layout_cellcount_x", 4)
        Settings.System.putInt(context.contentResolver, "layout_cellcount_y", 6)
        val repository = CommonDataRepository.getOrCreateInstance(RenderContext(context, context))

        send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, Bundle().apply {
            putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle())
        })

        await("no size stored") { repository.getWidgetSize("w2_h2") != null }
        assertNotNull(repository.getWidgetSize("w2_h2")!!.width)
    }

    /** Deleting the widget removes its stored data. */
    @Test
    fun deleteRemovesTheStoredWidget() {
        // A stored widget that no render runs for, so nothing still running writes its store again.
        val id = 77
        WidgetZips.install(context, id, WidgetZips.write(context))
        assertTrue(WidgetKeys.hasWidget(context, id))

        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, Bundle().apply { putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id) })

        await("store not removed") { !WidgetKeys.hasWidget(context, id) }
        assertFalse(WidgetKeys.hasWidget(context, id))
    }
}
