package widget.editor

import kotlinx.coroutines.flow.drop

internal class TextPresentCollector(private val fragment: WidgetInputFragment) {
    /**
     * Returns only when the flow completes or the calling scope is cancelled.
     */
    suspend fun collectTextPresent() {
        // Skip the first value; only later updates are handled
        fragment.viewModelOf().textFlow.drop(1).collect(TextPresentEmitter(fragment))
    }
}
