package widget.editor

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.datastore.PresentType
import app.datastore.inputsToJsonObject
import app.widget.editor.DateItemDiffCallback
import app.widget.editor.GridDiffCallback
import app.widget.editor.ImageDiffCallback
import app.widget.editor.MultiValueDiffCallback
import app.widget.editor.WidgetDiffCallback
import app.widget.list.ItemListBinder
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class CardInputFragment : Fragment() {

    class SelectorPresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleSelectorPresent(value)
        }

        private suspend fun handleSelectorPresent(data: WidgetData) {
            WeLog.d("CardInputFragment", "selectorPresentFlow = ${data.groupedInputs[PresentType.SELECTOR]}")
            // A missing SELECTOR group skips the list refresh, but the card is still rebound and
            // marked modified.
            data.groupedInputs[PresentType.SELECTOR]?.let { selector ->
                val listRow = fragment.listRowMap[PresentType.SELECTOR]
                // If the row is absent or its content is not an ItemListBinder, the list update is
                // skipped without error.
                val binder = listRow?.content as? ItemListBinder
                binder?.submitList(selector, DateItemDiffCallback())
            }
            // The card is rebound from all inputs, not only the selector group, so other groups'
            // values stay in the preview.
            fragment.cardHost.bind(fragment.masterId, data.inputs.inputsToJsonObject())
            fragment.setModify(true)
        }
    }

    class TextPresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleTextPresent(value)
        }

        private suspend fun handleTextPresent(data: WidgetData) {
            WeLog.d("CardInputFragment", "textPresentFlow = ${data.groupedInputs[PresentType.TEXT]}")
            data.groupedInputs[PresentType.TEXT]?.let { text ->
                val listRow = fragment.listRowMap[PresentType.TEXT]
                val binder = listRow?.content as? ItemListBinder
                binder?.submitList(text, WidgetDiffCallback())
            }
            fragment.cardHost.bind(fragment.masterId, data.inputs.inputsToJsonObject())
            fragment.setModify(true)
        }
    }

    class DatePresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleDatePresent(value)
        }

        private suspend fun handleDatePresent(data: WidgetData) {
            WeLog.d("CardInputFragment", "datePresentFlow = ${data.groupedInputs[PresentType.DATE]}")
            data.groupedInputs[PresentType.DATE]?.let { date ->
                val listRow = fragment.listRowMap[PresentType.DATE]
                val binder = listRow?.content as? ItemListBinder
                binder?.submitList(date, GridDiffCallback())
            }
            fragment.cardHost.bind(fragment.masterId, data.inputs.inputsToJsonObject())
            fragment.setModify(true)
        }
    }

    class ImgPresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleImgPresent(value)
        }

        private suspend fun handleImgPresent(data: WidgetData) {
            WeLog.d("CardInputFragment", "imgPresentFlow = ${data.groupedInputs[PresentType.IMG]}")
            data.groupedInputs[PresentType.IMG]?.let { img ->
                val listRow = fragment.listRowMap[PresentType.IMG]
                val binder = listRow?.content as? ItemListBinder
                binder?.submitList(img, ImageDiffCallback())
            }
            // Image groups refresh through updatePreview rather than cardHost.bind, and also set
            // the picture flag below.
            fragment.updatePreview(data)
            fragment.setModify(true)
            fragment.setPicModify(true)
        }
    }

    class MultiImgPresentCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {
        override suspend fun emit(value: WidgetData) {
            handleMultiImgPresent(value)
        }

        private suspend fun handleMultiImgPresent(data: WidgetData) {
            WeLog.d("CardInputFragment", "multiImgPresentFlow = ${data.groupedInputs[PresentType.MULTIIMG]}")
            data.groupedInputs[PresentType.MULTIIMG]?.let { img ->
                val listRow = fragment.listRowMap[PresentType.MULTIIMG]
                val binder = listRow?.content as? ItemListBinder
                binder?.submitList(img, MultiValueDiffCallback())
            }
            fragment.updatePreview(data)
            fragment.setModify(true)
            fragment.setPicModify(true)
        }
    }

    /**
     * 监听各类型输入的变化（跳过首个值）并刷新对应列表
     */
    private fun initInputItemView() {
        // Each flow gets its own coroutine because collect suspends until cancelled, so a second
        // collect in the same launch would never start. Collection stops when lifecycleScope is
        // cancelled.
        lifecycleScope.launch {
            // Every collected value marks the card modified, so drop(1) keeps the value present at
            // subscription from counting as an edit.
            viewModel.selectorPresentFlow.drop(1).collect(SelectorPresentCollector(this@CardInputFragment))
        }
        lifecycleScope.launch {
            viewModel.textPresentFlow.drop(1).collect(TextPresentCollector(this@CardInputFragment))
        }
        lifecycleScope.launch {
            viewModel.datePresentFlow.drop(1).collect(DatePresentCollector(this@CardInputFragment))
        }
        lifecycleScope.launch {
            viewModel.imgPresentFlow.drop(1).collect(ImgPresentCollector(this@CardInputFragment))
        }
        lifecycleScope.launch {
            viewModel.multiImgPresentFlow.drop(1).collect(MultiImgPresentCollector(this@CardInputFragment))
        }
    }

    /**
     * 预览回调：把生成的视图发送到预览流
     */
    private fun onPreviewCall(view: View) {
        // emit is a suspend call, so it needs a coroutine when called from this non-suspending
        // callback.
        lifecycleScope.launch {
            previewViewFlow.emit(view)
        }
    }

}
