package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.RemoteViews
import androidx.recyclerview.widget.RecyclerView
import app.datastore.R
import app.datastore.WidgetKeys
import kotlinx.coroutines.runBlocking
import java.io.File
import com.garberex.appcompat.button.COUILoadingButton
import com.garberex.appcompat.panel.e_2
import com.garberex.appcompat.viewpager.COUIViewPager2
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.WidgetZips
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import widget.editor.WidgetPreviewFragment
import widget.editor.WidgetSelectPanel

@RunWith(RobolectricTestRunner::class)
class WidgetSelectActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = WidgetZips.reset(context)

    private fun <T> await(what: String, get: () -> T?): T {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError(what)
    }

    /** Starts the picker and presses the apply button of its first card once the preview lists it. */
    private fun pressApply(intent: Intent): Pair<WidgetSelectActivity, COUILoadingButton> {
        val activity = Robolectric.buildActivity(WidgetSelectActivity::class.java, intent).setup().get()
        val view = await("the preview lists the zip's card") {
            val panel = activity.supportFragmentManager.findFragmentByTag("DFT") as? e_2
            val select = panel?.childFragmentManager?.fragments?.firstOrNull() as? WidgetSelectPanel
            val preview = select?.childFragmentManager?.fragments?.firstOrNull() as? WidgetPreviewFragment
            preview?.view?.takeIf { it.findViewById<COUIViewPager2>(R.id.view_pager)!!.adapter?.itemCount == 1 }
        }
        val button = view.findViewById<COUILoadingButton>(R.id.loading_button)!!
        await("the add button is ready") { button.takeIf { it.isEnabled } }
        // The debounce window is shared by every button, an earlier test's click included.
        app.display2.TimingConfig.INSTANCE.lastTime = 0L
        button.performClick()
        return activity to button
    }

    /**
     * The theme store hands over a resource zip: the picker lists its one 2x2 card, and adding it
     * (a size not among primary_cards) asks the launcher to add that size's app widget and closes the picker.
     */
    @Test
    fun listsTheZipsCardsAndAddingOnePinsIt() {
        FakeLauncherProvider.calls.clear()
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        // The launcher declines the direct add, then places the widget the pin request asks for.
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true)
        val zip = WidgetZips.write(context)
        val intent = Intent().setClassName(context, WidgetSelectActivity::class.java.name)
            .putExtra("res_file_uri", Uri.fromFile(zip)).putExtra("primary_cards", "[]")
            .putExtra("apply_unique_key", "key1").putExtra("title", "Theme")
        val (activity, _) = pressApply(intent)

        val call = await("the launcher is asked to add the widget") {
            FakeLauncherProvider.calls.firstOrNull { it.first == "requestAddWidget" }
        }
        assertEquals(ComponentName(context, Widget22::class.java).flattenToString(), call.second)
        await("the picker closes") { activity.takeIf { it.isFinishing } }
    }

    /**
     * Picked for an existing widget (appWidgetId) of another resource: the widget shows and stores
     * the chosen card and the theme store gets the apply result with its key.
     */
    @Test
    fun applyingACardToAnExistingWidgetRedrawsItAndAnswersTheThemeStore() {
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        val old = WidgetZips.write(context).copyTo(File(context.filesDir, "old.zip"), true)
        runBlocking { WidgetKeys.getWidget(context, id).putWidgetDataSuspend(WidgetZips.install(context, id, old).copy(resId = "7")) }
        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }
        val zip = WidgetZips.write(context, WidgetZips.MANIFEST.replace("Hello", "Bye"))
        val intent = Intent().setClassName(context, WidgetSelectActivity::class.java.name)
            .putExtra("res_file_uri", Uri.fromFile(zip)).putExtra("appWidgetId", id).putExtra("primary_cards", "[]")
            .putExtra("apply_unique_key", "key2").putExtra("res_id", 8L).putExtra("res_packagename", "pkg").putExtra("res_type", 16)
        val (_, button) = pressApply(intent)

        WidgetZips.awaitView(context, id) { "Bye" in WidgetZips.texts(it) }
        val answer = await("the apply result is broadcast") {
            shadowOf(context).broadcastIntents.firstOrNull { it.action == "com.heytap.colorfulengine.widgetengine.broadcast.WIDGET_APPLY_RESULT" }
        }
        assertEquals("key2", answer.getStringExtra("apply_unique_key"))
        assertEquals("0", answer.getStringExtra("apply_result_code"))
        // Loading is over and the button reads its own label again.
        assertEquals(context.getString(R.string.widgetengine_apply) to false, button.text.toString() to button.isLoading)
        val stored = WidgetKeys.getWidget(context, id).widgetData
        assertEquals("8" to WidgetZips.ENTRY, stored.resId to stored.widgetZipEntryName)

        // As after a restart: no drawn root is left, and the launcher's update draws the card again from its stored file.
        await("the drawn root is dropped") { ScreenElementRoot.RootRegistry.run { destroyAll(); getRoot(id) == null }.takeIf { it } }
        AppWidgetManager.getInstance(context).updateAppWidget(id, RemoteViews(context.packageName, R.layout.we_error_state))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, Widget22::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        WidgetZips.awaitView(context, id) { "Bye" in WidgetZips.texts(it) }
    }
}
