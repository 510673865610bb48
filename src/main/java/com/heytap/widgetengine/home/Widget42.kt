/*
 * Declares a WidgetBase variant set apart by its log tag, its default cell size w4_h2, and a
 * component name that is this class in the app's own package.
 */
package com.heytap.widgetengine.home

import android.content.ComponentName
import android.content.Context

class Widget42 : WidgetBase() {
    override fun getLogTag(): String = "WidgetBase_42"
    override fun getDefaultCellSize(): String = "w4_h2"
    override fun getComponentName(context: Context): ComponentName {
        return ComponentName(context.packageName, Widget42::class.java.name)
    }
}
