/*
 * Collects the view model's multiImgFlow and skips its first value, so only later emissions reach
 * MultiImageFlowCollector; the call suspends while collection continues.
 */
package widget.editor

import kotlinx.coroutines.flow.drop

internal suspend fun multiImageCollectLaunch(owner: WidgetInputFragment) {
    viewModelOf(owner).multiImgFlow.drop(1).collect(MultiImageFlowCollector(owner))
}
