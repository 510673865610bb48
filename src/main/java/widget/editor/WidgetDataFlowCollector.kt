/*
 * Handles each widget data update by rendering the preview first and then running the loaded-data
 * step with the same value.
 */
package widget.editor

import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector

//region 收集 widgetDataFlow
internal class WidgetDataFlowCollector(
    private val owner: WidgetInputFragment
) : FlowCollector<WidgetData> {
    override suspend fun emit(value: WidgetData) {
        WeLog.debug("WidgetInputFragment", "widgetDataFlow = $value")
        renderPreviewOf(owner, value)
        onWidgetDataLoaded(owner, value)
    }
}

//endregion
