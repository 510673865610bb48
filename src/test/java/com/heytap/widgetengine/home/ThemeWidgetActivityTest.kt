package com.heytap.widgetengine.home

import android.content.Intent
import android.os.Looper
import androidx.core.os.bundleOf
import com.heytap.widgetengine.WidgetZips
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeWidgetActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        WidgetZips.reset(context)
        // FileProvider keeps each authority's roots in a static cache, which would point at another test's files.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /** The theme store's add request reaches ThemeWidgetProvider.call, which hands the card to the launcher. */
    @Test
    fun addRequestIsHandedToTheProvider() {
        FakeLauncherProvider.calls.clear()
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        val zip = WidgetZips.write(context)
        val intent = Intent().setClassName(context, ThemeWidgetActivity::class.java.name)
            .putExtra("method", "requestApplyAddWidget").putExtra("primary_cards", "[\"w2_h2\"]")
            .putExtra("extras", bundleOf("widgetResFileUri" to zip.path, "apply_unique_key" to "key1", "res_packagename" to "pkg"))

        val activity = Robolectric.buildActivity(ThemeWidgetActivity::class.java, intent).setup().get()

        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (FakeLauncherProvider.calls.isNotEmpty()) break
            Thread.sleep(50)
        }
        assertEquals("add_themecard_to_launcher", FakeLauncherProvider.calls.single().first)
        assertEquals(true, activity.isFinishing)
    }
}
