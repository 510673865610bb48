/*
 * Lets the user pick one image, crop it to the size of the widget being edited, and store the
 * result as a JPEG for that widget. onCreate registers two chained activity-result launchers on
 * the fragment: the picker's result is passed to a crop activity, and the crop's output Uri is
 * decoded, upscaled if needed, written to the widget image directory and handed to the shared view
 * model. launchPicker stores the target AppWidgetInfo in imageInput and starts the picker, so
 * onCreate must have run first. The crop intent and the save step both read imageInput. After
 * saving, a success or failure message is given to COUISnackBar on the fragment's view when that
 * view exists.
 */
package com.heytap.widgetengine.home.editor.data

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.garberex.appcompat.snackbar.COUISnackBar
import com.heytap.widgetengine.AppWidgetInfo
import e6.ErrorReporter
import g6.FileUtils
import g6.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import v5.DrawableIds
import v5.StringIds
import w5.OmojiLaunchHost
import x5.WidgetEditArgs
import x5.WidgetEditViewModel

class SinglePhotoPickerLauncher(val fragment: Fragment) : OmojiLaunchHost {
    /**
     * Target widget for the current pick. It is set by launchPicker and read later by the crop
     * intent and the save callback, so it reflects the most recent launch.
     */
    private lateinit var imageInput: AppWidgetInfo
    /**
     * Assigned only in onCreate. Calling launchPicker before onCreate throws because this lateinit
     * is unset.
     */
    private lateinit var singlePhotoPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>

    override fun onCreate(owner: LifecycleOwner) {
        // Activity-scoped and lazy, so the view model is resolved only when the crop callback
        // first uses it. A missing "res_file_path" argument makes the !! throw at that point.
        val viewModel: WidgetEditViewModel by fragment.activityViewModels(factoryProducer = {
            WidgetEditArgs(
                fragment.requireArguments().getInt("appWidgetId"),
                fragment.requireArguments().getString("res_file_path")!!,
                fragment.requireArguments().getString("widgetZipEntryName", ""),
                fragment.requireArguments().getString("apply_unique_key", "")
            )
        })
        // Registered in onCreate because androidx requires result launchers to be registered
        // before the fragment is started.
        val cropPhotoLauncher = fragment.registerForActivityResult(object : ActivityResultContract<Uri, Uri?>() {
            // Uri the crop activity writes its output to; returned as the result.
            private var outputUri: Uri? = null

            // Prepares the Uri where the crop activity writes its output. On Q and later it
            // inserts a new JPEG row named after the current millis into MediaStore and returns
            // the Uri of that row.
            fun getImageContentUri(activity: Activity): Uri? {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val fileName = System.currentTimeMillis().toString()
                    val contentValues = ContentValues(2)

                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

                    // Uses external images when storage is mounted and internal images otherwise.
                    val sdStatus = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                    val contentUri = if (sdStatus) {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI
                    }
                    activity.contentResolver.insert(contentUri, contentValues)
                } else {
                    // Below Q, the path is the separator followed by the millis and ".jpg", for
                    // example "/1234.jpg", wrapped as a file Uri.
                    val path = StringBuffer().append("").append(File.separator).append(System.currentTimeMillis()).append(".jpg").toString()

                    Uri.fromFile(File(path))
                }
            }

            override fun createIntent(context: Context, input: Uri): Intent {
                val intent = Intent("com.android.camera.action.CROP")

                fragment.apply {
                    Logger.d("SinglePhotoPickerLauncher", "outputX= ${imageInput.width()}, outputY = ${imageInput.height()}")

                    // Lets the crop app read the picked Uri, which it may not otherwise be allowed
                    // to open.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(input, "image/*")
                    intent.putExtra("crop", "true")
                    // The aspect ratio and the output size both come from the widget's width and
                    // height, so a 600x400 widget asks for a 3:2 crop of 600x400.
                    intent.putExtra("aspectX", imageInput.width())
                    intent.putExtra("aspectY", imageInput.height())
                    intent.putExtra("outputX", imageInput.width())
                    intent.putExtra("outputY", imageInput.height())
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                    // With no inline bitmap data returned, the image is only available at
                    // EXTRA_OUTPUT.
                    intent.putExtra("return-data", false)
                    // Replaced on every launch. parseResult reads it later.
                    outputUri = getImageContentUri(requireActivity())
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                }
                return intent
            }

            override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
                // Ignores resultCode and the returned intent. The result is whatever createIntent
                // stored and is null only when getImageContentUri returned null.
                return outputUri
            }
        }) { uri ->
            Logger.d("SinglePhotoPickerLauncher", "data $uri")
            uri?.let { croppedUri ->
                viewModel.viewModelScope.launch {
                    val result = withContext(Dispatchers.IO) {
                        // Any exception from the file, stream, decode or save steps becomes a
                        // failed Result handled below, rather than escaping the coroutine.
                        runCatching {
                            val file = FileUtils.widgetImageDir(fragment.requireContext()).apply {
                                mkdirs()
                            }
                            // A null stream or a failed decode skips saving without throwing.
                            fragment.requireActivity().contentResolver.openInputStream(croppedUri)?.use { inputStream ->
                                val options = BitmapFactory.Options()
                                options.inJustDecodeBounds = false
                                BitmapFactory.decodeStream(inputStream, null, options)?.let { bitmap ->
                                    Logger.d("SinglePhotoPickerLauncher", "bitmap.width = ${bitmap.width}, bitmap.height = ${bitmap.height}")
                                    // Upscales only when the image is narrower than the widget,
                                    // using the widget's own width and height. A 300-wide image
                                    // for a 600x400 widget becomes 600x400, while an 800-wide
                                    // image is kept at its own size whatever its height.
                                    val finalBitmap = if (bitmap.width < imageInput.width()) Bitmap.createScaledBitmap(bitmap, imageInput.width(), imageInput.height(), true) else bitmap
                                    Logger.d("SinglePhotoPickerLauncher", "finalBitmap.width = ${finalBitmap.width}, finalBitmap.height = ${finalBitmap.height}")
                                    // A random UUID name keeps each save from colliding with
                                    // earlier files in the same directory.
                                    val imageFile = File(file, "${UUID.randomUUID()}.jpg").apply {
                                        createNewFile()
                                    }
                                    FileOutputStream(imageFile).use { fos ->
                                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                    }
                                    // Runs on the IO dispatcher, after the JPEG has been fully
                                    // written and its stream closed.
                                    viewModel.saveImage(imageFile.path, imageInput.appWidgetId)
                                    finalBitmap.recycle()
                                }
                            }
                        }
                    }
                    // Logs and reports the failure with the cropped Uri. The failure tip goes to
                    // COUISnackBar only when the fragment still has a view.
                    result.onFailure {
                        Logger.e("SinglePhotoPickerLauncher", "updateImgById failure throwable = ${it.message}")
                        ErrorReporter.reportLoadFailure(null, "SinglePhotoPickerLauncher", "photo", croppedUri.toString(), it.message)
                        fragment.view.let { host ->
                            host?.let {
                                COUISnackBar.w(it, fragment.getString(StringIds.FAILURE_TIPS), 2000).apply {
                                    setIconDrawable(DrawableIds.ICON)
                                    z()
                                }
                            }
                        }
                    }.onSuccess {
                        fragment.view.let { host ->
                            host?.let {
                                COUISnackBar.w(it, fragment.getString(StringIds.FINISHED), 2000).apply {
                                    setIconDrawable(DrawableIds.ICON)
                                    z()
                                }
                            }
                        }
                    }
                }
            }
        }
        singlePhotoPickerLauncher = fragment.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) {
            // A null result means the user left the picker without choosing, so nothing happens.
            if (it != null) {
                try {
                    // Throws ActivityNotFoundException when no activity handles the crop action.
                    // The error is logged and reported, and nothing is saved.
                    cropPhotoLauncher.launch(it)
                } catch (e: ActivityNotFoundException) {
                    Logger.e("SinglePhotoPickerLauncher", e.message)
                    ErrorReporter.reportError("photo_picker_error", "SinglePhotoPickerLauncher launch failed! uri: $it, error: ${e.message}")
                }
            }
        }
    }

    override fun launchPicker(data: AppWidgetInfo) {
        // Must be set before the launch because the crop intent sizes its output from this value.
        imageInput = data
        singlePhotoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
