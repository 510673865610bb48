/*
 * A FileProvider subclass that adds only an empty companion object.
 */
package com.heytap.widgetengine.home

import androidx.core.content.FileProvider

class ThemeWidgetFileProvider : FileProvider() {

    companion object
}
