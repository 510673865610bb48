/*
 * Gives ViewModelProvider a PhotoSaveViewModel built from the editing arguments it holds. create
 * ignores modelClass and casts unchecked, so this factory should be asked only for
 * PhotoSaveViewModel.
 */
package app.editor.preview

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PhotoSaveViewModelFactory(
    private val width: Int,
    private val height: Int,
    private val sampleSize: Int,
    private val inputUris: Array<Uri>,
    private val originUris: Array<Uri>,
    private val saveDir: String,
    private val position: Int
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // 使用unchecked cast抑制警告
        @Suppress("UNCHECKED_CAST")
        return PhotoSaveViewModel(
            width, height, sampleSize, inputUris, originUris, saveDir,position
        ) as T
    }
}
