package widget.editor

import kotlinx.coroutines.flow.drop

internal class DatePresentCollector(private val fragment: WidgetInputFragment) {
    /**
     * Returns only when the flow completes or the calling scope is cancelled.
     */
    suspend fun collectDatePresent(){
        // Skip the first value; only later updates are handled
        fragment.viewModelOf().dateFlow.drop(1).collect(DatePresentEmitter(fragment))
    }
}
