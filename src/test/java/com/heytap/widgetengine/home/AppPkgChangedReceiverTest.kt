/*
 * Checks that a package-added broadcast for the theme store package turns an already drawn
 * Widget22 into the theme-store-update error text when that package's metadata sets widget_support
 * to false. The widget is placed and drawn with its "Hello" text first, so the final wait can only
 * pass through a redraw caused by the broadcast.
 */
package com.heytap.widgetengine.home

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import app.datastore.R
import app.datastore.ResString
import com.heytap.widgetengine.WidgetZips
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppPkgChangedReceiverTest {
    /** Once widgets are drawn, a theme store installed without widget support turns them into its error state. */
    @Test
    fun themeStoreWithoutWidgetSupportRevertsTheWidget() {
        val context = RuntimeEnvironment.getApplication()
        WidgetZips.reset(context)
        // The widget starts on the error-state layout, so seeing "Hello" later shows the engine
        // itself drew it.
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget22::class.java, R.layout.we_error_state)
        // The placement's own update (run once the main looper idles) draws it and registers the receiver.
        WidgetZips.install(context, id, WidgetZips.write(context))
        WidgetZips.awaitView(context, id) { "Hello" in WidgetZips.texts(it) }

        // The flag sits in applicationInfo.metaData, and both package names match the package
        // named in the broadcast's Uri.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.heytap.themestore"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.heytap.themestore"
                metaData = Bundle().apply { putBoolean("widget_support", false) }
            }
        })
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.heytap.themestore")))

        WidgetZips.awaitView(context, id) { context.getString(ResString.errorStateThemestoreUpdate) in WidgetZips.texts(it) }
    }
}
