/*
 * Publishes the given URIs as an add Action that starts at index 0 and counts every URI, then
 * marks the view model changed.
 */
package app.editor.preview

import android.net.Uri

suspend fun addImagesCoroutine(
    fragment: PrimaryFragment,
    uris: List<Uri>
) {
    PrimaryFragment.getResultFlow(fragment).emit(
        uris to Action(
            changeType = ChangeType.TYPE_ADD,
            toIndex = 0,
            insertCount = uris.size
        )
    )
    PrimaryFragment.getViewModel(fragment).setChanged(true)
}
