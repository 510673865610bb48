package app.editor.preview

import android.net.Uri
import androidx.lifecycle.ViewModel
import app.widget.editor.ImageLoader
import kotlinx.coroutines.flow.MutableStateFlow

class PhotoSaveViewModel(
    private val width: Int,
    private val height: Int,
    private val sampleSize: Int,
    private val inputUris: Array<Uri>,
    private val originUris: Array<Uri>,
    private val saveDir: String,
    private val position: Int,
) : ViewModel() {
    /**
     * False when both arrays hold equal Uris in the same order, including when both are empty.
     */
    var modified = !inputUris.contentEquals(originUris)

    val diffFlow by lazy {
        MutableStateFlow(inputUris.toList() to Action(ChangeType.TYPE_INIT, position, inputUris.size))
    }

    /** The original of each listed image, in the list's order; it moves, grows and shrinks with it. */
    val origin: MutableList<Uri> = originUris.toMutableList()

    val loading = MutableStateFlow(false)

    fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }

    fun setChanged(changed: Boolean) {
        modified = changed
    }

    val bitmapCache by lazy {
        // Created on first access. 300 * 1024 * 1024 = 314,572,800, which still fits in Int.
        ImageLoader<Uri>(300 * 1024 * 1024)
    }
}
