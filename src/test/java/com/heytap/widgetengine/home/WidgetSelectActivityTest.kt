package com.heytap.widgetengine.home

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.datastore.R
import com.garberex.appcompat.button.COUILoadingButton
import com.garberex.appcompat.panel.e_2
import com.garberex.appcompat.viewpager.COUIViewPager2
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

    /**
     * The theme store hands over a resource zip: the picker lists its one 2x2 card, and adding it
     * (a size not among primary_cards) asks the launcher to add that size's app widget.
     */
    @Test
    fun listsTheZipsCardsAndAddingOnePinsIt() {
        FakeLauncherProvider.calls.clear()
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        val zip = WidgetZips.write(context)
        val intent = Intent().setClassName(context, WidgetSelectActivity::class.java.name)
            .putExtra("res_file_uri", Uri.fromFile(zip)).putExtra("primary_cards", "[]")
            .putExtra("apply_unique_key", "key1").putExtra("title", "Theme")
        val activity = Robolectric.buildActivity(WidgetSelectActivity::class.java, intent).setup().get()

        val view = await("the preview lists the zip's card") {
            val panel = activity.supportFragmentManager.findFragmentByTag("DFT") as? e_2
            val select = panel?.childFragmentManager?.fragments?.firstOrNull() as? WidgetSelectPanel
            val preview = select?.childFragmentManager?.fragments?.firstOrNull() as? WidgetPreviewFragment
            preview?.view?.takeIf { it.findViewById<COUIViewPager2>(R.id.view_pager)!!.adapter?.itemCount == 1 }
        }
        val button = view.findViewById<COUILoadingButton>(R.id.loading_button)!!
        await("the add button is ready") { button.takeIf { it.isEnabled } }.performClick()

        val call = await("the launcher is asked to add the widget") {
            FakeLauncherProvider.calls.firstOrNull { it.first == "requestAddWidget" }
        }
        assertEquals(ComponentName(context, Widget22::class.java).flattenToString(), call.second)
    }
}
