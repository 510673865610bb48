/*
 * Applies each multi-image update from the collected flow in a fixed order. It first replaces the
 * items of the MULTIIMG row using a diff callback, then refreshes the preview with all inputs, and
 * finally sets the fragment's has-changes and save-new flags.
 */
package widget.editor

import app.datastore.BaseInput
import app.datastore.PresentType
import app.widget.editor.MultiValueDiffCallback
import androidx.leanback.widget.ArrayObjectAdapter
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector

//region 多种图片控件收集
internal class MultiImageFlowCollector(
    private val owner: WidgetInputFragment
) : FlowCollector<WidgetData> {
    override suspend fun emit(value: WidgetData) {
        WeLog.debug("WidgetInputFragment", "multiImgPresentFlow = ${value.groupedInputs[PresentType.MULTIIMG]}")
        // This is null when the data has no MULTIIMG group; the row update is then skipped, but
        // the preview and both flags below still update.
        val list = value.groupedInputs[PresentType.MULTIIMG] as List<BaseInput>?
        list?.let { inputs ->
            rowMapOf(owner)[PresentType.MULTIIMG]?.adapter?.let { (it as? ArrayObjectAdapter)?.setItems(inputs, MultiValueDiffCallback()) }
        }
        widgetViewOf(owner)?.updatePreView(value.inputs)
        setHasChanges(owner, true)
        setSaveNew(owner, true)
    }
}
//endregion
