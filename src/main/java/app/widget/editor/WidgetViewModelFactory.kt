/*
 * Builds EditorViewModel from the widget id, file path and resource fields held here. create
 * ignores modelClass and always returns an EditorViewModel with an unchecked cast to T, so a type
 * mismatch would surface only where the caller uses the result.
 */
package app.widget.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class WidgetViewModelFactory(
    private val appWidgetId: Int,
    private val filePath: String,
    private val widgetZipEntryName: String = "",
    private val widgetKey: String,
    private val resId: String = "",
    private val resUuid: String = "",
    private val resVersion: Int = -1,
    private val resTypeName: String = "",
    private var resLevel: Int = 0,
    private var imgId: String = ""
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        EditorViewModel(appWidgetId, filePath, widgetZipEntryName, widgetKey, resId, resUuid, resVersion, resTypeName, resLevel,
            imgId
        ) as T
}
