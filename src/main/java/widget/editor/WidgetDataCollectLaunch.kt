/*
 * Collects the view model's dataFlow and skips its first value, so only later emissions reach
 * WidgetDataFlowCollector.
 */
package widget.editor

import kotlinx.coroutines.flow.drop

internal suspend fun widgetDataCollectLaunch(owner: WidgetInputFragment) {
    viewModelOf(owner).dataFlow.drop(1).collect(WidgetDataFlowCollector(owner))
}
