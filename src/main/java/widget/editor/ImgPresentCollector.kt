package widget.editor

import kotlinx.coroutines.flow.drop

internal class ImgPresentCollector(private val fragment: WidgetInputFragment) {
    /**
     * Returns only when the flow completes or the calling scope is cancelled.
     */
    suspend fun collectImgPresent(){
        // Skip the first value; only later updates are handled
        fragment.viewModelOf().imgFlow.drop(1).collect(ImgPresentEmitter(fragment))
    }
}
