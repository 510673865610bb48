package com.heytap.widgetengine.home

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.appwidget.AppWidgetManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.datastore.R
import app.datastore.ResString
import app.datastore.WidgetKeys
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import app.datastore.CardStorage
import app.datastore.RequestHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.heytap.widgetengine.WidgetZips
import com.heytap.widgetengine.util.ResFileUtil
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** The launcher's provider: records each call. */
class FakeLauncherProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        calls += Triple(method, arg, extras)
        return Bundle()
    }

    companion object {
        val calls = mutableListOf<Triple<String, String?, Bundle?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class ThemeWidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        WidgetZips.reset(context)
        // FileProvider keeps each authority's roots in a static cache, which would point at another test's files.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /** A widget resource with one 2x2 card (manifest, an input and its preview). */
    private fun widgetZip(): File = File(context.cacheDir, "res.zip").also { f ->
        ZipOutputStream(f.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("theme-widget/w2_h2/widget1/manifest.xml"))
            zip.write(("<Widget version=\"1\" frameRate=\"0\" screenWidth=\"1080\"><Text name=\"t\" text=\"hi\"/>" +
                "<InputGroup><Input present=\"TEXT\" name=\"t\" value=\"hi\"/></InputGroup></Widget>").toByteArray())
            zip.putNextEntry(ZipEntry("theme-widget/w2_h2/preview/preview_widget1.png"))
            zip.write(byteArrayOf(1))
        }
    }

    private fun call(method: String, extras: Bundle) = context.contentResolver.call(
        Uri.parse("content://com.heytap.colorfulengine.widgetengine.ThemeWidgetProvider"), method, null, extras)

    /** A card size in primary_cards goes to the launcher as a theme card; the launcher's add result stores it. */
    @Test
    fun addWidgetInPrimaryCardsGoesToLauncherAsThemeCardAndItsResultStoresIt() {
        FakeLauncherProvider.calls.clear()
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        call("requestApplyAddWidget", bundleOf(
            "widgetResFileUri" to widgetZip().path, "primary_cards" to "[\"w2_h2\"]",
            "apply_unique_key" to "key1", "res_id" to 7L, "res_packagename" to "pkg"))

        val (method, _, args) = FakeLauncherProvider.calls.single()
        assertEquals("add_themecard_to_launcher", method)
        val uri = args!!.getParcelable<Uri>("uri")!!
        assertEquals("com.heytap.colorfulengine.widgetengine.fileprovider", uri.authority)
        val requestId = args.getInt("requestId")
        val base = File(context.getExternalFilesDir(null), ".advance/$requestId/base")
        assertTrue(ZipFile(base).use { z -> z.entries().toList().any { it.name.endsWith("manifest.xml") } })
        assertTrue(RequestHelper.hasRequest(context, requestId))

        call("onAddResult", bundleOf("requestId" to requestId, "result" to 0, "itemInfoId" to 42))

        assertFalse(RequestHelper.hasRequest(context, requestId))
        assertTrue(with(CardStorage) { context.hasCard(42) })
    }

    /** A Widget22 placed and stored with the test widget (text "Hello") of resource 7. */
    private fun placedWidgetOfRes7(forceDefault: Int = 0, errorState: Int = 0): Int {
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        val data = WidgetZips.install(context, id, WidgetZips.write(context))
            .copy(resId = "7", forceDefault = forceDefault, errorState = errorState)
        runBlocking { WidgetKeys.getWidget(context, id).putWidgetDataSuspend(data) }
        return id
    }

    /** Default style for an expired resource (reason 2): its widgets show the expired state. */
    @Test
    fun defaultStyleShowsTheExpiredStateOnTheResourcesWidgets() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.heytap.themestore"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.heytap.themestore"
                metaData = Bundle().apply { putBoolean("widget_support", true) }
            }
        })
        val id = placedWidgetOfRes7()
        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }

        call("requestApplyWidgetToDefaultStyle", bundleOf("request_to_default_style_res_id_list" to "[\"7\"]", "res_restore_reason" to 2))

        WidgetZips.awaitView(context, id) { context.getString(ResString.errorStateExpired) in WidgetZips.texts(it) }
        assertEquals(6, WidgetKeys.getWidget(context, id).widgetData.errorState)
    }

    /** Recovery of a resource: its widgets held in the default style show the theme widget again. */
    @Test
    fun recoveryRedrawsTheResourcesWidgets() {
        val id = placedWidgetOfRes7(forceDefault = 1, errorState = 6)

        call("requestApplyWidgetRecovery", bundleOf("request_recover_res_id_list" to "7"))

        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }
        assertEquals(0, WidgetKeys.getWidget(context, id).widgetData.forceDefault)
    }

    /** A switch naming no launcher item: the placed widgets of the resource take the chosen card; the theme store hears it. */
    @Test
    fun switchWithoutLauncherItemUpdatesTheResourcesWidgetsInPlace() {
        val id = placedWidgetOfRes7()
        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }

        call("requestApplySwitchWidget", bundleOf("widgetResFileUri" to widgetZip().path, "res_id" to 7L,
            "widgetZipEntryName" to "theme-widget/w2_h2/widget1/", "apply_unique_key" to "switchKey"))

        WidgetZips.awaitView(context, id) { "hi" in WidgetZips.texts(it) }
        // Stored with the widget's own copy of the card, not the handed-over zip.
        assertEquals(File(ResFileUtil.getWidgetDir(context, id), "base").path, WidgetKeys.getWidget(context, id).widgetData.filePath)
        // Keyed: screens of earlier tests stay subscribed to the result bus.
        val answer = shadowOf(context).broadcastIntents.single { it.getStringExtra("apply_unique_key") == "switchKey" }
        assertEquals("com.heytap.colorfulengine.widgetengine.broadcast.WIDGET_APPLY_RESULT" to "0", answer.action to answer.getStringExtra("apply_result_code"))
    }

    /** A switch of a launcher item (theme store JSON) to a card size: the launcher replaces it, the request is stored. */
    @Test
    fun switchOfALauncherItemAsksTheLauncherToReplaceItWithTheCard() {
        FakeLauncherProvider.calls.clear()
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        val item = JSONObject().put("itemInfoId", 42).put("itemType", "card").put("spanSize", "2_2").put("cardType", 200334)

        call("requestApplySwitchWidget", bundleOf("widgetResFileUri" to widgetZip().path, "res_id" to 7L,
            "widgetZipEntryName" to "theme-widget/w2_h2/widget1/", "apply_unique_key" to "key1",
            "primary_cards" to "[\"w2_h2\"]", "extra_data_for_start_theme_store" to item.toString()))

        val (method, arg, _) = FakeLauncherProvider.calls.single()
        assertEquals("replace_launcher_card_and_widget", method)
        val request = JSONObject(arg!!)
        val action = request.getJSONArray("replaceActions").getJSONObject(0)
        assertEquals(42, action.getJSONObject("src").getInt("itemInfoId"))
        assertEquals("card", action.getJSONObject("target").getString("type"))
        assertTrue(RequestHelper.hasRequest(context, request.getInt("requestId")))
    }

    /** An add naming no card of the resource answers the theme store's failure under its request's key. */
    @Test
    fun addOfAnUnknownCardAnswersTheFailureWithTheRequestsKey() {
        call("requestApplyAddWidget", bundleOf("widgetResFileUri" to widgetZip().path,
            "widgetZipEntryName" to "theme-widget/w4_h4/widget9/", "apply_unique_key" to "missKey"))

        val answer = shadowOf(context).broadcastIntents.single { it.action == "com.heytap.colorfulengine.widgetengine.broadcast.WIDGET_APPLY_RESULT" }
        assertEquals("missKey" to "-10044", answer.getStringExtra("apply_unique_key") to answer.getStringExtra("apply_result_fail_reason"))
    }

    /** An add whose resource file cannot be read answers the theme store with a failure. */
    @Test
    fun addOfAnUnreadableResourceAnswersTheFailure() {
        call("requestApplyAddWidget", bundleOf("widgetResFileUri" to File(context.cacheDir, "none.zip").path, "apply_unique_key" to "badKey"))

        val answer = shadowOf(context).broadcastIntents.single { it.action == "com.heytap.colorfulengine.widgetengine.broadcast.WIDGET_APPLY_RESULT" }
        assertEquals("badKey" to "-1001", answer.getStringExtra("apply_unique_key") to answer.getStringExtra("apply_result_code"))
    }

    /** A launcher add result for a request nobody made answers the theme store with -10031 and stores nothing. */
    @Test
    fun addResultForAnUnknownRequestAnswersTheFailure() {
        call("onAddResult", bundleOf("requestId" to 99, "result" to 0, "itemInfoId" to 43))

        val answer = shadowOf(context).broadcastIntents.single { it.action == "com.heytap.colorfulengine.widgetengine.broadcast.WIDGET_APPLY_RESULT" }
        assertEquals("-10031", answer.getStringExtra("apply_result_fail_reason"))
        assertFalse(with(CardStorage) { context.hasCard(43) })
    }
}
