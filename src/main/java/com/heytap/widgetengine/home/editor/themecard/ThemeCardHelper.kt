package com.heytap.widgetengine.home.editor.themecard

import android.content.Context
import com.heytap.widgetengine.util.ResFileUtil

/** Readies what a theme card's preview is drawn from before the editor panel opens. */
class ThemeCardHelper {
    /** The preview copies live in the widget cache's tmp folder; it is made when missing. */
    fun prepare(context: Context) {
        ResFileUtil.getWidgetCacheTmpDir(context)
    }
}
