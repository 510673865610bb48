package widget.editor

import hi.e_2

internal suspend fun widgetDataCollectLaunch(owner: WidgetInputFragment) {
    // Suspends the calling coroutine until the collected flow completes.
    e_2.j(viewModelOf(owner).widgetDataFlow, 1).collect(WidgetDataFlowCollector(owner))
}
