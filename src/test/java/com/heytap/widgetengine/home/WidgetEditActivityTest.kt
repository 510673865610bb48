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
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.datastore.BaseInput
import app.datastore.GoodsImageInput
import app.datastore.IdRes
import app.datastore.ImageInput
import app.datastore.SelectorInput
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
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

    private val editors = mutableListOf<ActivityController<WidgetEditActivity>>()

    /**
     * Each test's editor is closed after it: a result that comes late (posted off the main thread) then
     * reaches no editor of an earlier test, whose "finish all" would close the next test's editor.
     */
    @After
    fun closeEditors() = editors.forEach { it.close() }

    private fun openEditor(intent: Intent) =
        Robolectric.buildActivity(WidgetEditActivity::class.java, intent).also { editors += it }.setup().get()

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
        val activity = openEditor(intent)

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
        confirm(inputs.first)

        WidgetZips.awaitView(context, id) { "World" in WidgetZips.texts(it) }
        await("the edited input is stored") { WidgetKeys.getWidget(context, id).widgetData.inputs.singleOrNull()?.value?.takeIf { it == "World" } }
    }

    /** Opens the card editor as the theme store's "add" of a card size in primary_cards does. */
    private fun openCardEditor(manifest: String = WidgetZips.MANIFEST): InputPanelFragment {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        FakeLauncherProvider.calls.clear()
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        val intent = Intent(context, WidgetEditActivity::class.java).putExtra("edit_from", "theme_store_add")
            .putExtra("res_file_path", WidgetZips.write(context, manifest).path).putExtra("primary_cards", "[\"w2_h2\"]")
            .putExtra("apply_unique_key", "key2")
        val activity = openEditor(intent)
        return await("the card panel opens") {
            val panel = activity.supportFragmentManager.findFragmentByTag("DFT") as? e_2
            (panel?.childFragmentManager?.fragments?.firstOrNull() as? InputPanelFragment)
                ?.takeIf { it.childFragmentManager.fragments.firstOrNull() is CardInputFragment }
        }
    }

    private fun cardRow(inputPanel: InputPanelFragment, what: String, match: (View) -> Boolean): View =
        await(what) { inputPanel.childFragmentManager.fragments.first().view?.let { find(it, match) } }

    private fun panelField(name: String) = InputPanelFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.getLong(null)

    /**
     * Taps the panel's confirm. The panel drops a tap that comes within its interval (wall clock) of
     * the last one any panel in the process took, as the previous test's may be: that is waited out.
     */
    private fun confirm(inputPanel: InputPanelFragment) {
        await("the panel takes taps again") {
            (System.currentTimeMillis() - panelField("lastClickTime") > panelField("clickIntervalMs")).takeIf { it }
        }
        inputPanel.Z1().menu.performIdentifierAction(IdRes.confirm, 0)
    }

    /** Confirms the card editor and returns the inputs stored with the card it adds to the launcher. */
    private fun confirmCard(inputPanel: InputPanelFragment): List<BaseInput> {
        confirm(inputPanel)
        val args = await("the card is added to the launcher") { FakeLauncherProvider.calls.singleOrNull()?.third }
        return RequestHelper.newRequest(context, args.getInt("requestId")).widgetData.inputs
    }

    /**
     * The card editor's text input: the text edited in its dialog is stored with the card the
     * confirm adds to the launcher.
     */
    @Test
    fun editedCardTextIsStoredWithTheCardAddedToTheLauncher() {
        val inputPanel = openCardEditor()
        val row = cardRow(inputPanel, "the card panel shows the text input") { it is WidgetInputView && it.editText.text.toString() == "Hello" }
        (row.parent as View).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<WidgetInputView>(IdRes.input_view)!!.editText.setText("World")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the edit reaches the card view model") {
            (inputPanel.childFragmentManager.fragments.first() as CardInputFragment).viewModel.getUiState().value
                .inputs.singleOrNull()?.value?.takeIf { it == "World" }
        }
        assertEquals("World", confirmCard(inputPanel).single().value)
    }

    /** The card editor's selector: the option turned to in its wheel dialog is stored with the card on OK. */
    @Test
    fun pickedCardSelectorOptionIsStoredWithTheCardAddedToTheLauncher() {
        val inputPanel = openCardEditor(WidgetZips.MANIFEST.replace("</InputGroup>", "<Input present=\"SELECTOR\" name=\"tint\" " +
            "type=\"string\" alias=\"Tint\"><Item name=\"r\" value=\"red\" alias=\"Red\"/><Item name=\"b\" value=\"blue\" alias=\"Blue\"/></Input></InputGroup>"))
        var row = cardRow(inputPanel, "the card panel shows the selector") { it is TextView && it.text.toString() == "Tint" }
        while (row.id != IdRes.card_view) row = row.parent as View
        row.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // As a turn of the wheel sets it: with its change listener told.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(dialog.findViewById<NumberPicker>(R.id.number_picker), 1, true)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        cardRow(inputPanel, "the selector row shows the option") { it is TextView && it.text.toString() == "Blue" }
        assertEquals("blue", confirmCard(inputPanel).filterIsInstance<SelectorInput>().single().value)
    }

    /**
     * The card editor's image row: "+" opens the photo picker, the picture comes back through the
     * preview (both results as the system hands them back) and is stored with the card on OK.
     */
    @Test
    fun pickedCardImageIsStoredWithTheCardAddedToTheLauncher() {
        val inputPanel = openCardEditor(WidgetZips.MANIFEST.replace("present=\"TEXT\" name=\"title\" type=\"string\" value=\"Hello\"",
            "present=\"IMG\" name=\"photo\" type=\"string\" value=\"\""))
        cardRow(inputPanel, "the card panel shows the image row") { it.getTag(R.id.tag_item_type) == "add" }.performClick()
        val activity = shadowOf(inputPanel.requireActivity())
        val picked = Uri.parse("content://media/external/images/media/7")
        activity.receiveResult(await("the photo picker is started") { activity.nextStartedActivityForResult }.intent,
            Activity.RESULT_OK, Intent().setData(picked))
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        activity.receiveResult(await("the preview is started") { activity.nextStartedActivityForResult }.intent, Activity.RESULT_OK,
            Intent().putExtras(Bundle().apply { putBinder("listOut", BitmapListBinder(listOf(bitmap))) })
                .putStringArrayListExtra("uriList", arrayListOf(picked.toString())))
        await("the picture reaches the card view model") {
            ((inputPanel.childFragmentManager.fragments.first() as CardInputFragment).viewModel.getUiState().value
                .inputs.single() as ImageInput).values.singleOrNull()
        }
        cardRow(inputPanel, "the image row shows the picked picture") { it.getTag(R.id.tag_item_type) == "img" }
        val stored = confirmCard(inputPanel).single() as ImageInput
        assertEquals(listOf(picked.toString()), stored.origin)
        assertTrue(File(stored.values.single()).run { exists() && startsWith(File(context.getExternalFilesDir(null), ".advance")) })
    }

    /** The card editor's goods image row: its empty slots (max of them) are stored with the card on OK. */
    @Test
    fun emptyGoodsSlotsAreStoredWithTheCardAddedToTheLauncher() {
        val inputPanel = openCardEditor(WidgetZips.MANIFEST.replace("present=\"TEXT\" name=\"title\" type=\"string\" value=\"Hello\"",
            "present=\"GOODSIMG\" name=\"goods\" type=\"string\" max=\"3\" selectUrl=\"https://store.example/pick\""))
        await("the goods input reaches the card view model") {
            (inputPanel.childFragmentManager.fragments.first() as CardInputFragment).viewModel.getUiState().value
                .inputs.singleOrNull() as? GoodsImageInput
        }
        assertEquals(listOf(null, null, null), (confirmCard(inputPanel).single() as GoodsImageInput).value)
    }
}
