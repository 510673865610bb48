package widget.editor

import kotlinx.coroutines.flow.drop

internal class SelectorPresentCollector(private val fragment: WidgetInputFragment) {
    /**
     * Returns only when the flow completes or the calling scope is cancelled.
     */
    suspend fun collectSelectorPresent() {
        // Skip the first value; only later updates are handled
        fragment.viewModelOf().selectorFlow.drop(1).collect(SelectorPresentEmitter(fragment))
    }
}
