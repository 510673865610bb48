/*
 * Receives each widget data value collected from the selector flow, pushes its selector-group
 * inputs into the selector row, refreshes the preview and calls setHasChanges.
 */
package widget.editor

import app.datastore.PresentType
import app.widget.editor.DateItemDiffCallback
import androidx.leanback.widget.ArrayObjectAdapter
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector

internal class SelectorPresentEmitter(private val fragment: WidgetInputFragment) : FlowCollector<WidgetData> {
    override suspend fun emit(widgetData: WidgetData) {
        collectPresent(widgetData)
    }

    suspend fun collectPresent(widgetData: WidgetData) {
        WeLog.debug("WidgetInputFragment", "selectorPresentFlow = ${widgetData.groupedInputs[PresentType.SELECTOR]}")
        // Without selector inputs or an ArrayObjectAdapter row the list stays as is; the preview
        // still refreshes.
        widgetData.groupedInputs[PresentType.SELECTOR]?.also {
            fragment.listRowMap[PresentType.SELECTOR]?.adapter?.let { provider ->
                if (provider is ArrayObjectAdapter) {
                    provider.setItems(it, DateItemDiffCallback())
                }
            }
        }
        // The preview receives every input, not only the selector group.
        fragment.widgetViewOf()?.updatePreView(widgetData.inputs)
        setHasChanges(fragment, true)
    }
}
