/*
 * Builds a WidgetDateViewModel by passing every launch parameter straight through; the unchecked
 * cast holds only when the requested class is WidgetDateViewModel or one of its supertypes.
 */
package app.widget.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class WidgetDateViewModelFactory(
    private val path: String,
    private val appWidgetId: Int,
    private val primaryCards: String,
    private val widgetKey: String,
    private val resId: String,
    private val resUuid: String,
    private val resType: Int,
    private var forceDefault: Int,
    private val resTypeName: String,
    private val forcePin: Boolean,
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return WidgetDateViewModel(path, appWidgetId, primaryCards, widgetKey, resId, resUuid = resUuid, resType, forceDefault, resTypeName, forcePin) as T
    }
}
