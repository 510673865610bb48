/*
 * Handles a returned bundle by appending its "newListIn" URIs to the shared list, then publishing
 * them as an add in the fragment's lifecycle scope.
 */
package app.editor.preview

import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ResultListener(
    private val uriList: MutableList<Uri>,
    private val fragment: PrimaryFragment
) : (String, Bundle) -> Unit {

    fun onResult(requestKey: String, bundle: Bundle) {
        val newUris =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelableArrayList("newListIn", Uri::class.java)
            } else {
                bundle.getParcelableArrayList<Uri>("newListIn")
            }?.toList() ?: emptyList()

        uriList.addAll(newUris)

        fragment.lifecycleScope.launch { addImagesCoroutine(fragment, newUris) }
    }

    /**
     * Forwards to onResult so the object can be passed as a function value.
     */
    override fun invoke(requestKey: String, bundle: Bundle) {
        onResult(requestKey, bundle)
    }
}
