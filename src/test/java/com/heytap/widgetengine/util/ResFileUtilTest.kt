/*
 * Writes a package holding input_data/a.png and copies it with copyAdvanceAndInput, passing an
 * image input whose value is the entry prefix plus that path. It then checks that the copy's
 * advance/input_data/config.json maps the input's name, photo, to a.png.
 */
package com.heytap.widgetengine.util

import app.datastore.ImageInput
import com.heytap.widgetengine.WidgetZips
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ResFileUtilTest {
    /** An image input naming a packaged input_data entry is stored in the copy's config by its file name. */
    @Test
    fun copyAdvanceAndInputNamesAPackagedImageByItsFileName() {
        val context = RuntimeEnvironment.getApplication()
        val zip = WidgetZips.write(context, files = mapOf("input_data/a.png" to "png"))
        val input = ImageInput(id = 0, alias = null, type = "", name = "photo", value = WidgetZips.ENTRY + "input_data/a.png")
        val target = File(context.cacheDir, "advance.zip")

        ResFileUtil.copyAdvanceAndInput(zip.path, WidgetZips.ENTRY, target, listOf(input))

        // The use block closes the zip before the JSON is parsed; the whole entry is read as one
        // string.
        val config = ZipFile(target).use { String(it.getInputStream(it.getEntry("advance/input_data/config.json")).readBytes()) }
        assertEquals("a.png", JSONObject(config).getString("photo"))
    }
}
