/*
 * Starts ThemeWidgetActivity the way the theme store does, with a method extra plus extras, and
 * checks where the request ends up. An add request must reach FakeLauncherProvider, registered
 * under the launcher's authority, and the activity must finish. A switch request whose manifest
 * declares an external entity must still lead to a started WidgetEditActivity. Both tests poll the
 * main looper, because the handoff completes after setup returns.
 */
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
        // calls lives in a companion object and so outlives each test; it is cleared before this
        // test counts it.
        FakeLauncherProvider.calls.clear()
        // The fake is registered under the launcher authority that the engine calls into.
        Robolectric.setupContentProvider(FakeLauncherProvider::class.java, "com.android.launcher.OplusFavoritesProvider")
        val zip = WidgetZips.write(context)
        val intent = Intent().setClassName(context, ThemeWidgetActivity::class.java.name)
            .putExtra("method", "requestApplyAddWidget").putExtra("primary_cards", "[\"w2_h2\"]")
            .putExtra("extras", bundleOf("widgetResFileUri" to zip.path, "apply_unique_key" to "key1", "res_packagename" to "pkg"))

        val activity = Robolectric.buildActivity(ThemeWidgetActivity::class.java, intent).setup().get()

        // This runs up to 600 rounds of 50 ms and stops at the first recorded call; single() then
        // fails if more than one call was made.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (FakeLauncherProvider.calls.isNotEmpty()) break
            Thread.sleep(50)
        }
        assertEquals("add_themecard_to_launcher", FakeLauncherProvider.calls.single().first)
        assertEquals(true, activity.isFinishing)
    }

    /** A manifest naming an external entity is read without opening it; its inputs send a switch to the editor. */
    @Test
    fun switchRequestReadsAManifestWithAnExternalEntity() {
        // The entity points at a file in filesDir that is never written. The &note; reference sits
        // inside Widget, so the parser meets it while reading the manifest.
        val manifest = "<!DOCTYPE Widget [<!ENTITY note SYSTEM \"${context.filesDir}/note.txt\">]>" +
            WidgetZips.MANIFEST.replace("</Widget>", "&note;</Widget>")
        val intent = Intent().setClassName(context, ThemeWidgetActivity::class.java.name)
            .putExtra("method", "requestApplySwitchWidget")
            .putExtra("extras", bundleOf("widgetResFileUri" to WidgetZips.write(context, manifest).path))

        val activity = Robolectric.buildActivity(ThemeWidgetActivity::class.java, intent).setup().get()

        var started: Intent? = null
        // nextStartedActivity hands out each recorded start once, so the loop keeps the first
        // non-null intent.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivity
            if (started != null) break
            Thread.sleep(50)
        }
        assertEquals(WidgetEditActivity::class.java.name, started?.component?.className)
    }
}
