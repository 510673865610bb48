package widget.editor

import hi.e_2

internal suspend fun multiImageCollectLaunch(owner: WidgetInputFragment) {
    // Suspends the calling coroutine until the collected flow completes.
    e_2.c(viewModelOf(owner).inputsFlow, 1).collect(MultiImageFlowCollector(owner))
}
