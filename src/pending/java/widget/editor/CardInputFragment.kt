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
import androidx.leanback.widget.ArrayObjectAdapter
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import app.widget.editor.WidgetImageAdapter
import app.widget.editor.WidgetItemDiffCallback
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.ToastUtil
import app.datastore.RenderContext
import app.datastore.ResString
import kotlinx.coroutines.CoroutineScope
import app.res2.ResourceManager
import statistics.trackItem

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
                // If the row is absent or its content is not an ArrayObjectAdapter, the list update is
                // skipped without error.
                val binder = listRow?.adapter as? ArrayObjectAdapter
                binder?.setItems(selector, DateItemDiffCallback())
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
                val binder = listRow?.adapter as? ArrayObjectAdapter
                binder?.setItems(text, WidgetDiffCallback())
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
                val binder = listRow?.adapter as? ArrayObjectAdapter
                binder?.setItems(date, GridDiffCallback())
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
                val binder = listRow?.adapter as? ArrayObjectAdapter
                binder?.setItems(img, ImageDiffCallback())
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
                val binder = listRow?.adapter as? ArrayObjectAdapter
                binder?.setItems(img, MultiValueDiffCallback())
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


    companion object {
        private const val TAG = "CardInputFragment"
    }

    private class WidgetDataLambda(private val fragment: CardInputFragment) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            fragment.viewModelOf().apply {
                widgetDataFlow.drop(1).collect(WidgetDataCollector(fragment))
            }
        }
    }

    private class WidgetDataCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {

        override suspend fun emit(value: WidgetData) {
            collectWidgetData(value)
        }

        private suspend fun collectWidgetData(value: WidgetData) {
            WeLog.debug(TAG, "widgetDataFlow = $value")
            // The presenter is rebuilt on every widget data emission and replaces the previous
            // one.
            fragment.editorPresenter = ResourceManager.create(
                RenderContext(fragment.requireContext(), fragment.requireContext()), value.filePath, value.widgetZipEntryName, value.trackItem
            )
            fragment.initPreview(value)
            fragment.bindWidgetData(value)
            fragment.selectUrl = value.selectUrl
            // A goods image input needs a select url to work with
            if (fragment.selectUrl.isNullOrEmpty() && value.inputs.any { it.type == PresentType.GOODSIMG }) {
                ToastUtil.showToast(fragment.requireContext(), fragment.getString(ResString.select_url_empty))
                // An empty select url only warns; binding has already run and is not undone.
                WeLog.warn(TAG, "initView: select url is empty. ${value.summary}")
            }
        }
    }

    private class GoodsImgLambda(private val fragment: CardInputFragment) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            fragment.viewModelOf().apply {
                goodsImgPresentFlow.drop(1).collect(GoodsImgCollector(fragment))
            }
        }
    }

    private class GoodsImgCollector(private val fragment: CardInputFragment) : FlowCollector<WidgetData> {

        override suspend fun emit(value: WidgetData) {
            collectGoodsImg(value)
        }

        private suspend fun collectGoodsImg(value: WidgetData) {
            WeLog.debug(TAG, "goodsImgPresentFlow: ${value.groupedInputs[PresentType.GOODSIMG]}")
            value.groupedInputs[PresentType.GOODSIMG]?.apply {
                // If there is no GOODSIMG row, or its binder is not an ArrayObjectAdapter, the list
                // update is skipped silently.
                val adapter = fragment.listRowMap[PresentType.GOODSIMG]?.adapter as? ArrayObjectAdapter
                adapter?.setItems(this, WidgetItemDiffCallback())
            }
            fragment.updatePreview(value)
            // Both flags are set on every emission, even when there is no GOODSIMG group to
            // submit.
            fragment.isModify = true
            fragment.isPicModify = true
        }

    }

    private class PreviewLambda(private val fragment: CardInputFragment) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            fragment.previewState.collect(PreviewCollector(fragment))
        }
    }

    private class PreviewCollector(private val fragment: CardInputFragment) : FlowCollector<View?> {

        override suspend fun emit(value: View?) {
            collectPreview(value)
        }

        private suspend fun collectPreview(value: View?) {
            WeLog.debug(TAG, "previewFlow")
            // A null view is skipped, so the current preview and any pending destroy task stay as
            // they are.
            if (value == null) return
            // Without a container the emission is dropped before the destroy task runs, so that
            // task stays pending for a later preview.
            val container = fragment.previewContainer ?: return
            // Run the pending destroy task before the new preview replaces the old one
            fragment.delayDestroyTask?.run()
            // Clearing it after running keeps the task from running a second time on the next
            // preview.
            fragment.delayDestroyTask = null
            // The container only ever holds the latest preview view.
            container.removeAllViews()
            WeLog.debug(TAG, "attach preview view.")
            container.addView(value)
            // The card host receives the preview only when this check passes; the container gets
            // it either way.
            if (AppUtils.isThemeStoreReviewPassed()) {
                fragment.cardHost.attachPreview(value)
            }
        }
    }

    private class CardViewFactoryLambda(
        private val fragment: CardInputFragment,
        private val widgetData: WidgetData
    ) : () -> WidgetImageAdapter {

        /**
         * Each call builds a new adapter.
         */
        override fun invoke(): WidgetImageAdapter = WidgetImageAdapter(
            fragment.lifecycleScope,
            widgetData.filePath,
            widgetData.widgetZipEntryName,
            fragment.viewModelOf().container,
            fragment
        )
    }
}
