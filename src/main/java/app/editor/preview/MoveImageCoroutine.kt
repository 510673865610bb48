/*
 * Publishes the reordered URI list as a move Action, carrying the original position in toIndex and
 * the target position in insertCount, then marks the view model changed.
 */
package app.editor.preview

import android.net.Uri

suspend fun moveImageCoroutine(
    fragment: PrimaryFragment,
    updatedUris: List<Uri>,
    originalPosition: Int,
    targetPosition: Int
) {
    PrimaryFragment.getResultFlow(fragment).emit(
        updatedUris to Action(
            changeType = ChangeType.TYPE_MOVE,
            toIndex = originalPosition,
            insertCount = targetPosition
        )
    )
    PrimaryFragment.getViewModel(fragment).setChanged(true)
}
