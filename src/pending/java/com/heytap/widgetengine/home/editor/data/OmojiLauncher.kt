/*
 * Lets a fragment open an external Omoji picker and turn the picked image into a local file for
 * the widget being edited. onCreate registers the launcher, so it must run before launchOmoji;
 * until then the lateinit launcher would throw. launchOmoji stores the widget id and starts the
 * picker. OmojiContract reads a URI from the result, isForeignContentUri filters it, and the image
 * is copied on the IO dispatcher before the view model receives the file path with the stored
 * widget id.
 */
package com.heytap.widgetengine.home.editor.data

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.heytap.widgetengine.AppWidgetInfo
import host.OmojiLaunchHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger
import statistics.StatisticsReporter
import viewmodel.WidgetEditArgs
import viewmodel.WidgetEditViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class OmojiLauncher(val fragment: Fragment) : OmojiLaunchHost {
    private lateinit var omojiLauncher: ActivityResultLauncher<Unit>
    /**
     * Set by launchOmoji and read when the result arrives, so a result is tied to the latest
     * launch; it stays 0 before any launch.
     */
    private var appWidgetId: Int = 0

    class OmojiContract : ActivityResultContract<Unit, Uri?>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent("com.oplus.omoji.main").apply {
                putExtra("actionType", 1)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            // The result code is ignored; a missing intent or "headicon" extra yields null, which
            // the callback drops.
            return intent?.getStringExtra("headicon")?.toUri()
        }
    }

    /**
     * Registers the Omoji picker; a picked image is copied into the app's
     * external files and its path is handed to the shared edit view model.
     */
    override fun onCreate(owner: LifecycleOwner) {
        val fragment = this.fragment

        // Stored in the activity's ViewModelStore, so the instance is shared across the activity;
        // the argument block runs only when it is first created and throws if "res_file_path" is
        // absent.
        val editViewModel by fragment.createViewModelLazy(
            viewModelClass = WidgetEditViewModel::class,
            storeProducer = { fragment.requireActivity().viewModelStore },
            extrasProducer = { fragment.requireActivity().defaultViewModelCreationExtras }) {
            val args = fragment.requireArguments()

            WidgetEditArgs(
                appWidgetId = args.getInt("appWidgetId"),
                resFilePath = args.getString("res_file_path")!!,
                widgetZipEntryName = args.getString("widgetZipEntryName", ""),
                applyUniqueKey = args.getString("apply_unique_key", ""),
            )
        }

        // Registration has to happen before the fragment is started, which is why it is done in
        // onCreate.
        omojiLauncher = fragment.registerForActivityResult(OmojiContract()) { imagePathUri ->
            if (imagePathUri == null) return@registerForActivityResult
            if (!isForeignContentUri(fragment.requireContext(), imagePathUri)) {
                Logger.error("OmojiLauncher", "unsupported image uri")
                return@registerForActivityResult
            }
            editViewModel.viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    val file = File(fragment.requireContext().getExternalFilesDir("") ,"/picture/").apply {
                        this.mkdirs()
                    }
                    // A random UUID name keeps each pick from overwriting earlier ones.
                    val file2 = File(file, "${UUID.randomUUID()}" + ".jpg").apply {
                        this.createNewFile()
                    }
                    fragment.requireActivity().contentResolver.openInputStream(imagePathUri)?.use {
                        FileOutputStream(file2).use { output ->
                            it.copyTo(output)
                        }
                    }
                    editViewModel.updateOmojiImage(file2.path, appWidgetId)
                }
            }
        }
    }

    /**
     * Accepts only content URIs whose authority resolves to a provider in another package; other
     * schemes, unknown authorities and this app's own providers are rejected.
     */
    private fun isForeignContentUri(context: Context, uri: Uri): Boolean {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false
        val authority = uri.authority ?: return false
        val provider = context.packageManager.resolveContentProvider(authority, 0) ?: return false
        return provider.packageName != context.packageName
    }

    override fun launchOmoji(data: AppWidgetInfo) {
        appWidgetId = data.appWidgetId
        try {
            // When no activity handles the action, the exception is logged and reported instead of
            // crashing the editor.
            omojiLauncher.launch(Unit)
        } catch (e: ActivityNotFoundException) {
            Logger.error("OmojiLauncher", e.message)
            StatisticsReporter.reportError("omoji_launch_error", "OmojiLauncher launch failed! ${e.message}")
        }
    }

    companion object
}
