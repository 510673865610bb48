package com.heytap.widgetengine.home

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import org.robolectric.RuntimeEnvironment
import app.datastore.CardStorage
import app.datastore.RequestHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.heytap.widgetengine.WidgetZips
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
}
