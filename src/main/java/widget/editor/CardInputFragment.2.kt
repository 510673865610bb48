package widget.editor

import app.widget.editor.WidgetImageAdapter
import app.widget.editor.WidgetItemDiffCallback
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.w_2
import com.heytap.widgetengine.WidgetData
import com.heytap.widgetengine.util.AppUtils
import com.heytap.widgetengine.util.ToastUtil
import com.heytap.widgetengine.util.WeLog
import datastore.EngineContext
import datastore.PresentType
import app.datastore.ResString
import hi.e_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import app.res2.ResourceManager
import row.ItemListBinder
import statistics.trackItem

class CardInputFragment : Fragment() {

    companion object {
        private const val TAG = "CardInputFragment"
    }

    private class WidgetDataLambda(private val fragment: CardInputFragment) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            fragment.viewModelOf().apply {
                e_2.j(widgetDataFlow, 1).collect(WidgetDataCollector(fragment))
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
                EngineContext(fragment.B1(), fragment.B1()), value.filePath, value.widgetZipEntryName, value.trackItem
            )
            fragment.initPreview(value)
            fragment.bindWidgetData(value)
            fragment.selectUrl = value.selectUrl
            // A goods image input needs a select url to work with
            if (fragment.selectUrl.isNullOrEmpty() && value.inputs.any { it.type == PresentType.GOODSIMG }) {
                ToastUtil.showToast(fragment.B1(), fragment.a0(ResString.select_url_empty))
                // An empty select url only warns; binding has already run and is not undone.
                WeLog.warn(TAG, "initView: select url is empty. ${value.summary}")
            }
        }
    }

    private class GoodsImgLambda(private val fragment: CardInputFragment) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            fragment.viewModelOf().apply {
                e_2.c(goodsImgPresentFlow, 1).collect(GoodsImgCollector(fragment))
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
                // If there is no GOODSIMG row, or its binder is not an ItemListBinder, the list
                // update is skipped silently.
                val adapter = fragment.listRowMap[PresentType.GOODSIMG]?.binder as? ItemListBinder
                adapter?.submitList(this, WidgetItemDiffCallback())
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
            w_2.a(fragment),
            widgetData.filePath,
            widgetData.widgetZipEntryName,
            fragment.viewModelOf().container,
            fragment
        )
    }

}
