/*
 * Maps each URI to a stored location string. Content from outside the app's files directory is
 * copied into a new, randomly named file in the save directory. App-local URIs pass through as
 * their string form.
 */
package app.editor.preview

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

fun copyUrisCoroutine(
    uriList: List<Uri>,
    fragment: PrimaryFragment
): List<String> {
    return uriList.map { uri ->
        if (uri.isNotInAppFilesDir(fragment.requireContext())) {
            val file = File(
                PrimaryFragment.getSaveDir(fragment),
                UUID.randomUUID().toString()
            ).apply { createNewFile() }

            // If the stream cannot be opened, the newly created file stays empty, but its path is
            // still returned.
            fragment.requireContext().contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            file.path
        } else {
            uri.toString()
        }
    }
}
