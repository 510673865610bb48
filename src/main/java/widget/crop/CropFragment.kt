/*
 * Shows a crop screen inside a host activity. The output size and source Uri come from the
 * fragment arguments, and the image is decoded off the main thread into a PictureClipView. Confirm
 * returns the clipped bitmap, wrapped in BitmapBinder under "data", with RESULT_OK. Cancel returns
 * RESULT_CANCELED with the activity's own intent. Arguments must be set before any lazy property
 * is first read, because requireArguments throws when they are missing.
 */
package widget.crop

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.datastore.IdRes
import app.datastore.LayoutIds
import app.editor.preview.BitmapLoader
import com.heytap.widgetengine.home.editor.crop.PictureClipView
import com.heytap.widgetengine.util.WeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import statistics.StatisticsUtils

class CropFragment : Fragment() {
    /**
     * Each lazy value is read once, on first use. A missing key yields 0, per Bundle.getInt.
     */
    private val outputX by lazy { requireArguments().getInt("outputX") }
    private val outputY by lazy { requireArguments().getInt("outputY") }
    private val aspectX by lazy { requireArguments().getInt("aspectX") }
    private val aspectY by lazy { requireArguments().getInt("aspectY") }
    /**
     * Android 13 and later use the typed getParcelable, and older releases use the deprecated
     * form. A missing or non-Uri value becomes Uri.EMPTY.
     */
    private val dataUri by lazy {
        val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("data", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            requireArguments().getParcelable<Parcelable>("data")
        }
        data as? Uri ?: Uri.EMPTY
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.fragmentCrop, container, false)
    }

    @Suppress("UnstableApiUsage")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Caps the decode size at the smaller screen dimension: a 1080x2400 display gives 1080.
        val maxAllowSize = resources.displayMetrics.heightPixels.coerceAtMost(
            resources.displayMetrics.widthPixels
        )
        val cropView: PictureClipView = view.findViewById(IdRes.cropView)!!
        lifecycleScope.launch {
            try {
                // Decoding runs on the IO dispatcher. lifecycleScope resumes on the main thread,
                // so the view calls below happen on the UI thread, and the coroutine is cancelled
                // when the lifecycle is destroyed.
                val origin = withContext(Dispatchers.IO) {
                    BitmapLoader.decode(dataUri, context, maxAllowSize, Rect(), false)
                }
                // The clip frame is set up with the output size before the bitmap is assigned, and
                // the clip is refreshed only after both are in place.
                cropView.initClipFrame(true, outputX, outputY)
                cropView.setBitmapResource(origin)
                cropView.refreshClip()
            } catch (ex: Throwable) {
                WeLog.error(TAG, "onViewCreated cropView is set error ${ex.message}!")
                StatisticsUtils.sendCrashEventNoTheme(
                    "$TAG onViewCreated set cropView error, data is $dataUri",
                    ex
                )
            }
        }
        view.findViewById<TextView>(IdRes.cancelButton)!!.setOnClickListener { onCancelClick(it) }
        view.findViewById<TextView>(IdRes.confirmButton)!!.setOnClickListener { onConfirmClick(cropView, it) }
    }

    private fun onCancelClick(view: View) {
        requireActivity().run {
            // The activity's own launch intent is returned as the result data.
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
    }

    private fun onConfirmClick(cropView: PictureClipView, view: View) {
        requireActivity().run {
            val result = Intent().apply {
                // The bitmap is clipped only at confirm time. Wrapping it in BitmapBinder lets the
                // result carry a reference to it instead of parcelling its pixels.
                val bitmap = cropView.clipBitmap()
                putExtras(bundleOf("data" to BitmapBinder(bitmap)))
            }
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    companion object {
        private const val TAG = "CropFragment"
    }

}
