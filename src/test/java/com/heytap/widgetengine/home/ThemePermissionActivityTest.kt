/*
 * Starts ThemePermissionActivity with the method request_system_permission and an arg bundle that
 * names the permissions, a widget id and refreshAll. When the permission is already granted,
 * widget 7 is expected to be redrawn and the activity to finish. When it has never been asked for,
 * the system permission request is expected instead. The first test polls the main looper because
 * the activity's work goes on after setup returns.
 */
package com.heytap.widgetengine.home

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.core.os.bundleOf
import com.heytap.widgetengine.WidgetZips
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemePermissionActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = WidgetZips.reset(context)

    /** The refreshed widget's engine state goes with this test. */
    @After
    fun tearDown() = WidgetZips.reset(context)

    /** A widget's permission request that is already granted refreshes the placed widgets and closes the screen. */
    @Test
    fun grantedRequestRefreshesTheWidgetsAndFinishes() {
        val manager = AppWidgetManager.getInstance(context)
        // bindAppWidgetIdIfAllowed returns false unless binding is allowed first, and then id 7
        // would not be bound to Widget22.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(7, ComponentName(context, Widget22::class.java))
        WidgetZips.install(context, 7, WidgetZips.write(context))
        // Granting up front sends the activity down the already-granted branch.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = Intent(context, ThemePermissionActivity::class.java).putExtra("method", "request_system_permission")
            .putExtra("arg", bundleOf("permissions" to arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), "appWidgetId" to 7, "refreshAll" to true))

        Robolectric.buildActivity(ThemePermissionActivity::class.java, intent).setup().use { controller ->
            WidgetZips.awaitView(context, 7) { "Hello" in WidgetZips.texts(it) }
            // This polls up to 600 times at 50 ms each (about 30 s) and returns as soon as the
            // activity is finishing, so the assertion below fails only on timeout.
            repeat(600) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                if (controller.get().isFinishing) return
                Thread.sleep(50)
            }
            assertTrue(controller.get().isFinishing)
        }
    }

    /** A permission never asked for before goes to the system prompt, not to the settings dialog. */
    @Test
    fun neverAskedPermissionGetsTheSystemPrompt() {
        // No permission is granted and no widget is installed in this test, so the activity must
        // ask for the permission.
        val intent = Intent(context, ThemePermissionActivity::class.java).putExtra("method", "request_system_permission")
            .putExtra("arg", bundleOf("permissions" to arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), "appWidgetId" to 7, "refreshAll" to true))

        Robolectric.buildActivity(ThemePermissionActivity::class.java, intent).setup().use { controller ->
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // lastRequestedPermission is the shadow's record of the last permission request and is
            // null if none was made, which fails the comparison.
            val request = shadowOf(controller.get()).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request?.requestedPermissions?.toList())
        }
    }
}
