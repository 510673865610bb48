/*
 * Publishes the shortened URI list as a remove Action at the removed position, then marks the view
 * model changed.
 */
package app.editor.preview

import android.net.Uri

suspend fun removeImageCoroutine(fragment: PrimaryFragment, updatedUris: List<Uri>, position: Int) {
    PrimaryFragment.getResultFlow(fragment).emit(
        updatedUris to Action(
            changeType = ChangeType.TYPE_REMOVE,
            toIndex = position
        )
    )
    PrimaryFragment.getViewModel(fragment).setChanged(true)
}
