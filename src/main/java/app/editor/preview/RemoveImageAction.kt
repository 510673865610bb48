/*
 * Removes the selected image from a copy of the published list and from the origin list at the
 * same index. It then publishes the copy in the fragment's lifecycle scope and shows a toast.
 */
package app.editor.preview

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import app.datastore.ResString
import com.heytap.widgetengine.util.ToastUtil
import kotlinx.coroutines.launch

class RemoveImageAction(
    private val fragment: PrimaryFragment,
    private val imageAdapter: TabAdapter,
    private val origin: MutableList<Uri>
) : () -> Unit {

    override fun invoke() {
        val updatedUris = PrimaryFragment.getResultFlow(fragment).value.first.toMutableList()
        if (updatedUris.isNotEmpty()) {
            // selectedPosition must be a valid index in both lists; an empty published list makes
            // the whole action a no-op.
            val position = imageAdapter.selectedPosition
            updatedUris.removeAt(position)
            origin.removeAt(position)

            fragment.lifecycleScope.launch { removeImageCoroutine(fragment, updatedUris, position) }
            ToastUtil.showToast(fragment.requireContext(), fragment.getString(ResString.toast_image_removed))
        }
    }
}
