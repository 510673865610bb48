/*
 * Receives each widget data value collected from the date flow, pushes its date-group inputs into
 * the date row, refreshes the preview and calls setHasChanges.
 */
package widget.editor

import app.datastore.PresentType
import app.widget.editor.GridDiffCallback
import androidx.leanback.widget.ArrayObjectAdapter
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector

internal class DatePresentEmitter(private val fragment: WidgetInputFragment) : FlowCollector<WidgetData> {
    override suspend fun emit(widgetData: WidgetData) {
        collectPresent(widgetData)
    }

    suspend fun collectPresent(widgetData: WidgetData) {
        WeLog.debug("WidgetInputFragment", "datePresentFlow = ${widgetData.groupedInputs[PresentType.DATE]}")
        // Without date inputs or an ArrayObjectAdapter row the list stays as is; the preview still
        // refreshes.
        widgetData.groupedInputs[PresentType.DATE]?.also {
            fragment.listRowMap[PresentType.DATE]?.adapter?.let { provider ->
                if (provider is ArrayObjectAdapter) {
                    provider.setItems(it, GridDiffCallback())
                }
            }
        }
        // The preview receives every input, not only the date group.
        fragment.widgetViewOf()?.updatePreView(widgetData.inputs)
        setHasChanges(fragment, true)
    }
}
