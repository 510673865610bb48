/*
 * Builds a CardEditorViewModel from the widget, resource and selection values held by the factory,
 * whatever class is requested.
 */
package app.widget.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class WidgetViewModelFactory2(
    private val widgetId: Int,
    private val filePath: String,
    private val widgetZipEntryName: String = "",
    private val widgetKey: String,
    private val resId: String = "",
    private val resUuid: String = "",
    private val resType: Int = -1,
    private val resTypeName: String = "",
    private var selectedIndex: Int = 0,
    private var imgId: String = "",
    private var title: String = "",
    private val extraDataForStartThemeStore: String,
    private val isThemeStoreEntry: Boolean,
    private var isSelected: Boolean = false,
    private var isEditable: Boolean = true,
    private var selectUrl: String = ""
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked, so a request for a class that CardEditorViewModel is not fails
        // with ClassCastException where the result is used. Each call makes a new instance with
        // the same arguments, and the var parameters are only read here.
        @Suppress("UNCHECKED_CAST")
        return CardEditorViewModel(
            widgetId,
            filePath,
            widgetZipEntryName,
            widgetKey,
            resId,
            resUuid,
            resType,
            resTypeName,
            selectedIndex,
            imgId,
            title,
            extraDataForStartThemeStore,
            isThemeStoreEntry,
            isSelected,
            isEditable,
            selectUrl
        ) as T
    }
}
