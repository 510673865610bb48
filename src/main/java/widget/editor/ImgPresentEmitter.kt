/*
 * Receives each widget data value collected from the image flow, pushes its image-group inputs
 * into the image row, refreshes the preview, then calls setHasChanges and setSaveNew.
 */
package widget.editor

import app.datastore.PresentType
import app.widget.editor.ImageDiffCallback
import androidx.leanback.widget.ArrayObjectAdapter
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector

internal class ImgPresentEmitter(private val fragment: WidgetInputFragment) : FlowCollector<WidgetData> {
    override suspend fun emit(widgetData: WidgetData) {
        collectPresent(widgetData)
    }

    suspend fun collectPresent(widgetData: WidgetData) {
        WeLog.debug("WidgetInputFragment", "imgPresentFlow = ${widgetData.groupedInputs[PresentType.IMG]}")
        // Without image inputs or an ArrayObjectAdapter row the list stays as is; the preview
        // still refreshes.
        widgetData.groupedInputs[PresentType.IMG]?.also {
            fragment.listRowMap[PresentType.IMG]?.adapter?.let { provider ->
                if (provider is ArrayObjectAdapter) {
                    provider.setItems(it, ImageDiffCallback())
                }
            }
        }
        fragment.widgetViewOf()?.updatePreView(widgetData.inputs)
        setHasChanges(fragment, true)
        // Among these emitters, only the image one also sets the save-new flag.
        setSaveNew(fragment, true)
    }
}
