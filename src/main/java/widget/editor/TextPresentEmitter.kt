/*
 * Receives each widget data value collected from the text flow, pushes its text-group inputs into
 * the text row, refreshes the preview and calls setHasChanges.
 */
package widget.editor

import app.datastore.PresentType
import app.widget.editor.WidgetDiffCallback
import androidx.leanback.widget.ArrayObjectAdapter
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector

internal class TextPresentEmitter(private val fragment: WidgetInputFragment) : FlowCollector<WidgetData> {
    override suspend fun emit(widgetData: WidgetData) {
        collectPresent(widgetData)
    }

    suspend fun collectPresent(widgetData: WidgetData) {
        WeLog.debug("WidgetInputFragment", "textPresentFlow = ${widgetData.groupedInputs[PresentType.TEXT]}")
        // Without text inputs or an ArrayObjectAdapter row the list stays as is; the preview still
        // refreshes.
        widgetData.groupedInputs[PresentType.TEXT]?.also {
            fragment.listRowMap[PresentType.TEXT]?.adapter?.let { provider ->
                if (provider is ArrayObjectAdapter) {
                    provider.setItems(it, WidgetDiffCallback())
                }
            }
        }
        // The preview receives every input, not only the text group.
        fragment.widgetViewOf()?.updatePreView(widgetData.inputs)
        setHasChanges(fragment, true)
    }
}
