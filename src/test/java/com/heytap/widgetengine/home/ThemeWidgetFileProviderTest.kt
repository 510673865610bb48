/*
 * Checks that a file at .advance/12/base under external files gets a content Uri under the card
 * authority, and that a query through that Uri reports the file's name and size.
 */
package com.heytap.widgetengine.home

import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThemeWidgetFileProviderTest {
    /** A theme card's package under .advance/<requestId>/base is handed to the launcher as a content Uri it can read. */
    @Test
    fun advancePackageIsServedThroughTheCardAuthority() {
        val context = RuntimeEnvironment.getApplication()
        // The parent directories are made first so the write succeeds; "card" is 4 bytes, the size
        // the query must report.
        val base = File(context.getExternalFilesDir(null), ".advance/12/base").apply { parentFile!!.mkdirs(); writeText("card") }

        // getUriForFile throws if no configured root covers the file, so getting past this line
        // shows the .advance path is served.
        val uri = FileProvider.getUriForFile(context, "com.heytap.colorfulengine.widgetengine.fileprovider", base)

        assertEquals("com.heytap.colorfulengine.widgetengine.fileprovider", uri.authority)
        context.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            c.moveToFirst()
            assertEquals("base", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(4L, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }
}
