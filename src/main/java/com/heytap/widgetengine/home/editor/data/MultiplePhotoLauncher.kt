/*
 * Connects an editor fragment's image input to system image pickers and to a multi-photo preview
 * screen. onCreate picks one of two activity-scoped view models by cardMode, registers a preview
 * launcher plus one picker launcher per allowed image count, and stores a closure in action.
 * onBundleReceived only runs that closure, so onCreate must have run first. The closure opens
 * either a picker or the preview of the stored images. Picker results go through
 * dispatchPickedData, which merges them with stored images and opens the preview, and preview
 * results reach onActionCompleted with the active view model's path-update method.
 */
package com.heytap.widgetengine.home.editor.data

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.heytap.widgetengine.home.editor.preview.MultiplePhotoPreviewActivity
import com.heytap.widgetengine.util.ResFileUtil
import com.heytap.widgetengine.util.WeLog
import app.datastore.ImageInput
import app.datastore.MultiImageInput
import app.widget.editor.CardEditorViewModel
import app.widget.editor.EditorViewModel
import app.widget.editor.GalleryPickContract
import app.widget.editor.ImgInputData
import app.widget.editor.WidgetViewModelFactory
import app.widget.editor.onActionCompleted
import kotlinx.coroutines.launch
import launcher.ImageInputLauncher
import app.editor.preview.BitmapListBinder
import statistics.StatisticsUtils

/**
 * cardMode decides whether CardEditorViewModel or EditorViewModel backs the input.
 * needSetBlueTheme is only forwarded to the preview intent, and inputData supplies the input id,
 * the image limit and the output size.
 */
class MultiplePhotoLauncher(
    val fragment: Fragment,
    val inputData: ImgInputData,
    private val cardMode: Boolean,
    private val needSetBlueTheme: Boolean
) : ImageInputLauncher<ImgInputData> {

    /**
     * The activityViewModels delegate is lazy, so the factory runs only when viewModel is read at
     * the return. It then requires a "res_file_path" argument (the !! throws without it), while a
     * missing zip entry name or unique key becomes an empty string.
     */
    private fun obtainCardEditorViewModel(fragment: Fragment): CardEditorViewModel {
        val viewModel: CardEditorViewModel by fragment.activityViewModels {
            WidgetViewModelFactory(
                appWidgetId = fragment.requireArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID),
                filePath = fragment.requireArguments().getString("res_file_path")!!,
                widgetZipEntryName = fragment.requireArguments()
                    .getString("widgetZipEntryName", ""),
                widgetKey = fragment.requireArguments()
                    .getString("apply_unique_key", "")
            )
        }
        return viewModel
    }

    /**
     * Same argument handling as for the card model. Being activity-scoped, it returns the
     * EditorViewModel instance the hosting activity already holds, if there is one.
     */
    private fun obtainEditorViewModel(fragment: Fragment): EditorViewModel {
        val viewModel: EditorViewModel by fragment.activityViewModels {
            WidgetViewModelFactory(
                appWidgetId = fragment.requireArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID),
                filePath = fragment.requireArguments().getString("res_file_path")!!,
                widgetZipEntryName = fragment.requireArguments()
                    .getString("widgetZipEntryName", ""),
                widgetKey = fragment.requireArguments()
                    .getString("apply_unique_key", "")
            )
        }
        return viewModel
    }

    /**
     * Assigned at the end of onCreate; a bundle delivered before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var action: (Bundle) -> Unit

    override fun onBundleReceived(bundle: Bundle) {
        action(bundle)
    }

    /**
     * Exactly one of the two locals becomes non-null, and every callback below captures both, so
     * each callback acts only on the model matching cardMode.
     */
    override fun onCreate(owner: LifecycleOwner) {
        var cardEditorViewModel: CardEditorViewModel? = null
        var widgetEditorViewModel: EditorViewModel? = null
        if (cardMode) {
            cardEditorViewModel = obtainCardEditorViewModel(fragment)
        } else {
            widgetEditorViewModel = obtainEditorViewModel(fragment)
        }

        // The preview input pairs the displayed URIs with the origin URIs plus a bundle carrying
        // "selectPos"; the output pairs the returned bitmaps with the returned URI strings.
        val previewPhotoLauncher = fragment.registerForActivityResult(
            object :
                ActivityResultContract<Pair<List<Uri>, Pair<List<Uri>, Bundle>>, Pair<List<Bitmap?>?, List<String>?>>() {
                override fun createIntent(
                    context: Context,
                    input: Pair<List<Uri>, Pair<List<Uri>, Bundle>>
                ): Intent {
                    return Intent(context, MultiplePhotoPreviewActivity::class.java).apply {
                        WeLog.debug(
                            TAG,
                            "outputX= ${inputData.outputX}, outputY = ${inputData.outputY}"
                        )
                        putExtra("listIn", input.first.toTypedArray())
                        putExtra("listOrigin", input.second.first.toTypedArray())
                        putExtra("selectPos", input.second.second.getInt("selectPos"))
                        // The temp directory is created before launching so the preview has an
                        // existing folder to write into.
                        val saveDir = ResFileUtil.getTempImageFile(fragment.requireContext())
                        saveDir.mkdirs()
                        putExtra("saveDir", saveDir.path)
                        putExtra("maxItems", inputData.max)
                        putExtra("outputX", inputData.outputX)
                        putExtra("outputY", inputData.outputY)
                        putExtra("needSetBlueTheme", needSetBlueTheme)
                    }
                }

                override fun parseResult(
                    resultCode: Int,
                    intent: Intent?
                ): Pair<List<Bitmap?>?, List<String>?> {
                    // Any result other than RESULT_OK yields null to null. The bitmaps come from a
                    // binder that must be a BitmapListBinder, otherwise they are null while the
                    // URI list may still be present.
                    return if (resultCode == Activity.RESULT_OK) {
                        val bitmaps =
                            (intent?.extras?.getBinder("listOut") as? BitmapListBinder)?.getBitmaps()
                        val uriList = intent?.extras?.getStringArrayList("uriList")?.run {
                            this.toList()
                        }
                        bitmaps to uriList
                    } else {
                        null to null
                    }
                }

            },
            ActivityResultCallback<Pair<List<Bitmap?>?, List<String>?>> { result ->
                cardEditorViewModel?.viewModelScope?.launch {
                    // Only the launch on the non-null model runs, and the !! refers to that same
                    // local. The result is passed on even when it is null to null.
                    onActionCompleted(
                        fragment,
                        inputData.inputId,
                        result,
                        cardEditorViewModel!!::updateMultiImgPaths
                    )
                }

                widgetEditorViewModel?.viewModelScope?.launch {
                    onActionCompleted(
                        fragment,
                        inputData.inputId,
                        result,
                        widgetEditorViewModel!!::updateMultiImagePaths
                    )
                }
            }
        )

        // The first launcher picks a single image, the others pick up to index + 1 images
        val launchers = Array(inputData.max) { index ->
            if (index == 0) {
                // Index 0 uses a plain ACTION_PICK for one image and returns the intent's data
                // URI; a null URI, as from a cancelled pick, is dropped.
                fragment.registerForActivityResult(
                    object : ActivityResultContract<Unit, Uri?>() {
                        override fun createIntent(context: Context, input: Unit): Intent {
                            return Intent(Intent.ACTION_PICK).setType("image/*")
                        }

                        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
                            return intent?.data
                        }
                    },
                    ActivityResultCallback<Uri?> { uri ->
                        if (uri != null) {
                            dispatchPickedData(
                                previewPhotoLauncher,
                                cardEditorViewModel,
                                widgetEditorViewModel,
                                listOf(uri)
                            )
                        }
                    }
                )
            } else {
                // Launcher at index i is registered with i + 1 as the contract's argument. When
                // inputData.max is 0 the array is empty and no picker can be opened.
                fragment.registerForActivityResult(
                    GalleryPickContract(index + 1),
                    ActivityResultCallback<List<Uri>> { uriList ->
                        dispatchPickedData(
                            previewPhotoLauncher,
                            cardEditorViewModel,
                            widgetEditorViewModel,
                            uriList
                        )
                    }
                )
            }
        }

        // Reads the current state of whichever model exists and finds the stored entry with this
        // input's id. Only single- or multi-image entries continue, as displayed values paired
        // with origins.
        action = { bundle ->
            val cardViewModel = cardEditorViewModel
            val inputDataDb = if (cardViewModel != null)
                cardViewModel.getUiState().value.inputs.find { it.id == inputData.inputId }
            else
                widgetEditorViewModel?.dataFlow?.value?.inputs?.find { it.id == inputData.inputId }
            val imgInputData = when (inputDataDb) {
                is MultiImageInput -> inputDataDb.value to inputDataDb.origin

                is ImageInput -> inputDataDb.values to inputDataDb.origin

                else -> null
            }
            if (imgInputData != null) {
                // Without stored images (or when asked to), open the picker instead of the preview
                if (bundle.getBoolean("pickPicRightNow") || !imgInputData.first.any {
                        // A stored entry counts as an image whenever its string is not empty.
                        it.isNotEmpty() || !it.isBlank()
                    }) {
                    // A missing or non-positive count means the input's limit. For example, max 9
                    // with no count gives position 8, which opens the launcher registered with 9;
                    // count 1 gives position 0, which opens the single-image pick. A count above
                    // max falls outside the array, and nothing is launched.
                    val count = bundle.getInt("pickPicMaxCount")
                    val position = (if (count < 1) inputData.max else count) - 1
                    if (position == 0) {
                        (launchers[position] as ActivityResultLauncher<Unit>).launch(Unit)
                    } else if (position in 1 until launchers.size) {
                        (launchers[position] as ActivityResultLauncher<PickVisualMediaRequest>)
                            .launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
                    }
                } else {
                    // Stored images exist, so the preview opens with them instead of a picker.
                    val imageUris = imgInputData.first.map { Uri.parse(it) }
                    val originUris = imgInputData.second.map { Uri.parse(it) }
                    val clickPicPath = bundle.getString("clickPicPath")
                    val position = if (!clickPicPath.isNullOrEmpty()) {
                        // indexOf returns -1 when the clicked path is not among the stored values,
                        // and that case is raised to 0. For example, stored [a, b, c] with click b
                        // selects 1, and an unknown path selects 0.
                        imgInputData.first.indexOf(clickPicPath).coerceAtLeast(0)
                    } else {
                        0
                    }
                    previewPhotoLauncher.launch(
                        imageUris to (originUris to Bundle().apply {
                            putInt("selectPos", position)
                        })
                    )
                }
            }
        }
    }

    /**
     * Called from the picker callbacks with the picked URIs. A null or empty list, as from a
     * cancelled multi-pick, returns without opening anything.
     */
    private fun dispatchPickedData(
        previewPhotoLauncher: ActivityResultLauncher<Pair<List<Uri>, Pair<List<Uri>, Bundle>>>,
        cardEditorViewModel: CardEditorViewModel?,
        widgetEditorViewModel: EditorViewModel?,
        uriList: List<Uri>?
    ) {
        if (uriList.isNullOrEmpty()) {
            return
        }
        try {
            // Same lookup as in action: the widget model's flow when no card model exists,
            // otherwise the card model's UI state.
            val inputDataDb = if (cardEditorViewModel == null) widgetEditorViewModel?.dataFlow?.value?.inputs?.firstOrNull { it.id == inputData.inputId }
                else cardEditorViewModel.getUiState().value.inputs.find { it.id == inputData.inputId }
            val imgInputData = when (inputDataDb) {
                is MultiImageInput -> inputDataDb.value to inputDataDb.origin

                is ImageInput -> inputDataDb.values to inputDataDb.origin

                else -> null
            }
            if (imgInputData != null) {
                // Append the picked images to the stored ones
                if (imgInputData.first.any { it.isNotEmpty() || !it.isBlank() }) {
                    var orgUris = imgInputData.first.map {
                        Uri.parse(it)
                    }
                    var originUris = imgInputData.second.map {
                        Uri.parse(it)
                    }
                    // Each picked URI is appended to both lists, so a new image is also its own
                    // origin and the two lists stay the same length when they started equal.
                    uriList.forEach {
                        orgUris = orgUris + it
                        originUris = originUris + it
                    }
                    previewPhotoLauncher.launch(
                        orgUris to (originUris to Bundle().apply {
                            // selectPos is the combined count; for example, 3 stored and 2 picked
                            // give 5.
                            putInt("selectPos", orgUris.size)
                        })
                    )
                } else {
                    // With nothing stored, the picked list serves as both the displayed and the
                    // origin list, and selectPos is its size.
                    previewPhotoLauncher.launch(
                        uriList to (uriList to Bundle().apply {
                            putInt("selectPos", uriList.size)
                        }))
                }
            }
        } catch (exception: ActivityNotFoundException) {
            // Only ActivityNotFoundException from launching the preview is caught. It is logged
            // and reported along with the picked URIs, while other exceptions propagate.
            WeLog.error(
                TAG,
                exception.message
            )
            StatisticsUtils.sendInteractEventNoTheme(
                "photo_picker_error",
                "MultiplePhotoLauncher launch failed! list of uri: $uriList, error: ${exception.message}"
            )
        }
    }

    companion object {
        /**
         * Log tag for the debug and error messages above.
         */
        private const val TAG = "MultiplePhotoLauncher"
    }
}
