/*
 * Declares a WidgetBase variant set apart by its log tag, its default cell size w4_h1, and a
 * component name that is this class in the app's own package.
 */
package com.heytap.widgetengine.home

import android.content.ComponentName
import android.content.Context

class Widget41 : WidgetBase() {
    override fun getLogTag(): String = "WidgetBase_41"
    override fun getDefaultCellSize(): String = "w4_h1"
    override fun getComponentName(context: Context): ComponentName {
        return ComponentName(context.packageName, Widget41::class.java.name)
    }
}
