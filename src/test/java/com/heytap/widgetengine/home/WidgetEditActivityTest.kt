package com.heytap.widgetengine.home

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.datastore.IdRes
import app.datastore.ImageInput
import app.datastore.R
import app.datastore.RenderContext
import app.datastore.RequestHelper
import app.datastore.WidgetKeys
import app.editor.preview.BitmapListBinder
import com.heytap.widgetengine.WidgetData
import kotlinx.coroutines.runBlocking
import com.garberex.appcompat.panel.e_2
import com.heytap.widgetengine.WidgetZips
import com.heytap.widgetengine.home.view.WidgetInputView
import com.heytap.widgetengine.util.ResFileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import widget.editor.CardInputFragment
import widget.editor.InputPanelFragment
import widget.editor.WidgetInputFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WidgetEditActivityTest {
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

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /**
     * The launcher's "edit" (edit_from=widget) opens the panel with the widget's text input; the
     * text edited in its dialog and applied is stored back into the widget, which is drawn again.
     */
    @Test
    fun editedTextIsSavedIntoTheWidgetAndRedrawn() {
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        val zip = WidgetZips.write(context)
        // Installed as the engine installs it: with the inputs its manifest declares.
        val data = WidgetData.createFromFile(RenderContext(context, context), id, zip.path, WidgetZips.ENTRY)
        runBlocking { WidgetKeys.getWidget(context, id).putWidgetDataSuspend(data) }
        val intent = Intent("oplus.widgetengine.action.edit").setClassName(context, WidgetEditActivity::class.java.name)
            .putExtra("edit_from", "widget").putExtra("appWidgetId", id)
            .putExtra("res_file_path", zip.path).putExtra("widgetZipEntryName", WidgetZips.ENTRY)
            .putExtra("apply_unique_key", "key1")
        val activity = Robolectric.buildActivity(WidgetEditActivity::class.java, intent).setup().get()

        val inputs = await("the panel shows the text input") {
            val panel = activity.supportFragmentManager.findFragmentByTag("DFT") as? e_2
            val inputPanel = panel?.childFragmentManager?.fragments?.firstOrNull() as? InputPanelFragment
            val fragment = inputPanel?.childFragmentManager?.fragments?.firstOrNull() as? WidgetInputFragment
            fragment?.view?.let { root -> find(root) { it is WidgetInputView && it.editText.text.toString() == "Hello" } }
                ?.let { inputPanel to it }
        }
        (inputs.second.parent as View).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<WidgetInputView>(IdRes.input_view)!!.editText.setText("World")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the edit reaches the view model") {
            (inputs.first.childFragmentManager.fragments.first() as Fragment).view
                ?.let { find(it) { v -> v is WidgetInputView && v.editText.text.toString() == "World" } }
        }
        inputs.first.Z1().menu.performIdentifierAction(IdRes.confirm, 0)

        WidgetZips.awaitView(context, id) { "World" in WidgetZips.texts(it) }
        await("the edited input is stored") { WidgetKeys.getWidget(context, id).widgetData.inputs.singleOrNull()?.value?.takeIf { it == "World" } }
    }

    /**
     * The theme store's "add" of a card size in primary_cards opens the card editor with its text
     * input; the text edited in its dialog is stored with the card the confirm adds to the launcher.
     */
    @Test
    fun editedCardTextIsStoredWithTheCardAddedToTheLauncher() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        FakeLauncherProvider.calls.clear()
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        val intent = Intent(context, WidgetEditActivity::class.java).putExtra("edit_from", "theme_store_add")
            .putExtra("res_file_path", WidgetZips.write(context).path).putExtra("primary_cards", "[\"w2_h2\"]")
            .putExtra("apply_unique_key", "key2")
        val activity = Robolectric.buildActivity(WidgetEditActivity::class.java, intent).setup().get()

        val (inputPanel, row) = await("the card panel shows the text input") {
            val panel = activity.supportFragmentManager.findFragmentByTag("DFT") as? e_2
            val inputPanel = panel?.childFragmentManager?.fragments?.firstOrNull() as? InputPanelFragment
            val fragment = inputPanel?.childFragmentManager?.fragments?.firstOrNull() as? CardInputFragment
            fragment?.view?.let { root -> find(root) { it is WidgetInputView && it.editText.text.toString() == "Hello" } }
                ?.let { inputPanel to it }
        }
        (row.parent as View).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<WidgetInputView>(IdRes.input_view)!!.editText.setText("World")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the edit reaches the card view model") {
            (inputPanel.childFragmentManager.fragments.first() as CardInputFragment).viewModel.getUiState().value
                .inputs.singleOrNull()?.value?.takeIf { it == "World" }
        }
        inputPanel.Z1().menu.performIdentifierAction(IdRes.confirm, 0)

        val args = await("the card is added to the launcher") { FakeLauncherProvider.calls.singleOrNull()?.third }
        assertEquals("World", RequestHelper.newRequest(context, args.getInt("requestId")).widgetData.inputs.single().value)
    }

    /**
     * The card editor's image row: "+" opens the photo picker, the picture comes back through the
     * preview (both results as the system hands them back) and is stored with the card the confirm
     * adds to the launcher.
     */
    @Test
    fun pickedCardImageIsStoredWithTheCardAddedToTheLauncher() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        FakeLauncherProvider.calls.clear()
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        val manifest = WidgetZips.MANIFEST.replace("present=\"TEXT\" name=\"title\" type=\"string\" value=\"Hello\"", "present=\"IMG\" name=\"photo\" type=\"string\" value=\"\"")
        val intent = Intent(context, WidgetEditActivity::class.java).putExtra("edit_from", "theme_store_add")
            .putExtra("res_file_path", WidgetZips.write(context, manifest).path).putExtra("primary_cards", "[\"w2_h2\"]")
            .putExtra("apply_unique_key", "key3")
        val activity = Robolectric.buildActivity(WidgetEditActivity::class.java, intent).setup().get()

        val (inputPanel, add) = await("the card panel shows the image row") {
            val panel = activity.supportFragmentManager.findFragmentByTag("DFT") as? e_2
            val inputPanel = panel?.childFragmentManager?.fragments?.firstOrNull() as? InputPanelFragment
            val fragment = inputPanel?.childFragmentManager?.fragments?.firstOrNull() as? CardInputFragment
            fragment?.view?.let { root -> find(root) { it.getTag(R.id.tag_item_type) == "add" } }?.let { inputPanel to it }
        }
        add.performClick()
        val picked = Uri.parse("content://media/external/images/media/7")
        val pick = await("the photo picker is started") { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val preview = await("the preview is started") { shadowOf(activity).nextStartedActivityForResult }
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, Intent().putExtras(Bundle().apply { putBinder("listOut", BitmapListBinder(listOf(bitmap))) })
            .putStringArrayListExtra("uriList", arrayListOf(picked.toString())))
        await("the picture reaches the card view model") {
            ((inputPanel.childFragmentManager.fragments.first() as CardInputFragment).viewModel.getUiState().value
                .inputs.single() as ImageInput).values.singleOrNull()
        }
        // The panel drops a tap within its interval (wall clock) of the last one any panel took, as the previous test's may be.
        val guard = { name: String -> InputPanelFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.getLong(null) }
        await("the panel takes taps again") { (System.currentTimeMillis() - guard("lastClickTime") > guard("clickIntervalMs")).takeIf { it } }
        inputPanel.Z1().menu.performIdentifierAction(IdRes.confirm, 0)

        val args = await("the card is added to the launcher") { FakeLauncherProvider.calls.singleOrNull()?.third }
        val stored = RequestHelper.newRequest(context, args.getInt("requestId")).widgetData.inputs.single() as ImageInput
        assertEquals(listOf(picked.toString()), stored.origin)
        assertTrue(File(stored.values.single()).run { exists() && startsWith(ResFileUtil.getAdvanceDir(context, args.getInt("requestId"))) })
    }
}
