package com.heytap.widgetengine

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.datastore.WidgetKeys
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A theme widget zip made for the tests: one 2x2 card with an image, a text bound to an input and a button. */
object WidgetZips {
    const val ENTRY = "theme-widget/w2_h2/widget1/"

    const val MANIFEST = """<Widget screenWidth="1080">
  <InputGroup><Input present="TEXT" name="title" type="string" value="Hello" alias="Title"/></InputGroup>
  <Image name="bg" x="0" y="0" w="300" h="300" src="bg.png"/>
  <Text name="label" x="10" y="10" w="280" h="60" textExp="@title" size="30" color="#ffffffff"/>
  <Button name="tap" x="10" y="200" w="280" h="80" text="Tap">
    <Triggers><Trigger action="click"><VariableCommand name="taps" type="number" expression="#taps+1"/></Trigger></Triggers>
  </Button>
</Widget>"""

    fun write(context: Context, manifest: String = MANIFEST, files: Map<String, String> = emptyMap()): File {
        val zip = File(context.filesDir, "theme.zip")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry(ENTRY + "manifest.xml"))
            out.write(manifest.toByteArray())
            out.putNextEntry(ZipEntry(ENTRY + "bg.png"))
            out.write(png)
            files.forEach { (name, text) -> out.putNextEntry(ZipEntry(ENTRY + name)); out.write(text.toByteArray()) }
        }
        return zip
    }

    /** Engine state lives in statics of the :widget process; each test starts from none. */
    fun reset(context: Context) {
        ScreenElementRoot.RootRegistry.destroyAll()
        // Roots an earlier test's worker still holds stay registered; they belong to that test.
        (ScreenElementRoot.RootRegistry::class.java.getDeclaredField("roots").apply { isAccessible = true }
            .get(ScreenElementRoot.RootRegistry) as MutableMap<*, *>).clear()
        CommonDataRepository.setInstance(null)
        com.heytap.widgetengine.home.AppPkgChangedReceiver.setInstance(null)
        com.heytap.widgetengine.home.BootCompleteHandler::class.java.getDeclaredField("bootState").apply { isAccessible = true }.setInt(null, 0)
        // DataStores are cached per store name; each test has its own files.
        (app.datastore.DataStoreManager::class.java.getDeclaredField("stores").apply { isAccessible = true }
            .get(app.datastore.DataStoreManager) as MutableMap<*, *>).clear()
        android.provider.Settings.Global.putString(context.contentResolver, "device_name", "Robolectric")
    }

    /** Stores the widget's data as an install would: the zip under the widget id. */
    fun install(context: Context, appWidgetId: Int, zip: File): WidgetData {
        val data = WidgetData(widgetId = appWidgetId, filePath = zip.path, widgetZipEntryName = ENTRY, cellSize = "w2_h2")
        runBlocking { WidgetKeys.getWidget(context, appWidgetId).putWidgetDataSuspend(data) }
        return data
    }

    /** Idles the main looper until the widget's view satisfies the check (the engine works on IO threads). */
    fun awaitView(context: Context, appWidgetId: Int, check: (View) -> Boolean): View {
        val shadow = shadowOf(AppWidgetManager.getInstance(context))
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            val view = shadow.getViewFor(appWidgetId)
            if (view != null && check(view)) return view
            Thread.sleep(50)
        }
        throw AssertionError("widget $appWidgetId never showed the expected view: ${shadow.getViewFor(appWidgetId)} texts=${shadow.getViewFor(appWidgetId)?.let { texts(it) }}")
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
