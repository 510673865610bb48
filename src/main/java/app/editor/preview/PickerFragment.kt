/*
 * Lets the user pick one or several images and hands the chosen URIs to the parent through a
 * fragment result, or ends the host activity with an empty list. The maxItems argument sizes the
 * launcher array in onViewCreated and also decides which launcher the pick button fires. A picked
 * result reaches onPhotoPicked or onPhotosPicked, which post it under "newListIn" and then remove
 * this fragment. An empty or cancelled pick leaves the fragment showing.
 */
package app.editor.preview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import app.datastore.R
import com.garberex.appcompat.button.COUIButton
import com.heytap.widgetengine.util.AppUtils
import kotlinx.coroutines.launch

class PickerFragment : Fragment() {

    /**
     * Read lazily on first use, so arguments must be set before onViewCreated. requireArguments
     * throws if none were set, and a missing key reads as 0, which takes the single-image path.
     */
    private val maxItems by lazy { requireArguments().getInt("maxItems") }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val returnButton = view.findViewById<COUIButton>(R.id.return_button)!!
        val pickButton = view.findViewById<COUIButton>(R.id.pick_button)!!

        // The layout reacts to insets only when AppUtils reports a target SDK of at least 35, and
        // both buttons are then lifted above the system bars.
        if (AppUtils.isTargetSdkAtLeast35(requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.main)!!
            ) { _, windowInsets ->
                val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val margin = AppUtils.dpToPx(requireContext(), 24f, false, 0)
                returnButton.updateLayoutParams<MarginLayoutParams> {
                    // For example, a 63 px bottom bar inset and a 72 px converted margin put each
                    // button 135 px above the bottom edge.
                    bottomMargin = systemBars.bottom + margin
                }
                pickButton.updateLayoutParams<MarginLayoutParams> {
                    bottomMargin = systemBars.bottom + margin
                }

                // Returning CONSUMED stops these insets from reaching the children of the main
                // view.
                WindowInsetsCompat.CONSUMED
            }
        }

        // Slot 0 always picks a single image; slot 1 exists only when several images may be picked.
        val launcherCount = if (maxItems > 1) 2 else 1
        // Launchers are registered here because registerForActivityResult refuses registration
        // once the fragment has reached STARTED.
        val pickLaunchers = Array<ActivityResultLauncher<*>?>(launcherCount) { index ->
            if (index == 0) {
                registerForActivityResult(object : ActivityResultContract<Unit, Uri?>() {
                    override fun createIntent(
                        context: Context, input: Unit
                    ): Intent = Intent(Intent.ACTION_PICK).apply {
                        type = "image/*"
                    }

                    override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
                        // The result code is not checked, and a null intent yields null, which
                        // onPhotoPicked ignores.
                        return intent?.data
                    }
                }, ::onPhotoPicked)
            } else {
                registerForActivityResult(GalleryPickContract(maxItems), ::onPhotosPicked)
            }
        }

        returnButton.setOnClickListener {
            lifecycleScope.launch {
                val activity = requireActivity()
                activity.setResult(Activity.RESULT_OK, Intent().apply {
                    this.putExtras(Bundle().apply {
                        // The caller receives an empty bitmap list under "listOut", packed as a
                        // Binder in the extras.
                        this.putBinder("listOut", BitmapListBinder(emptyList()))
                    })
                })
                activity.finish()
            }
        }

        pickButton.setOnClickListener {
            if (maxItems > 1) {
                @Suppress("UNCHECKED_CAST")
                val pickLauncher = pickLaunchers[1] as ActivityResultLauncher<PickVisualMediaRequest>
                pickLauncher.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
            } else {
                @Suppress("UNCHECKED_CAST")
                val pickLauncher = pickLaunchers[0] as ActivityResultLauncher<Unit>
                pickLauncher.launch(Unit)
            }
        }
    }

    private fun onPhotoPicked(uri: Uri?) {
        if (uri != null) {
            // Sends a one-element list under the same key as the request, then removes this
            // fragment with an asynchronous commit. A null URI does nothing and keeps the picker
            // open.
            setFragmentResult("newListIn", bundleOf("newListIn" to arrayListOf(uri)))
            parentFragmentManager.apply {
                beginTransaction().remove(this@PickerFragment).commit()
            }
        }
    }

    private fun onPhotosPicked(uris: List<Uri>?) {
        if (!uris.isNullOrEmpty()) {
            // The URIs are copied into an ArrayList for the bundle. A null or empty result leaves
            // the fragment in place.
            setFragmentResult("newListIn", bundleOf("newListIn" to ArrayList(uris)))
            parentFragmentManager.apply {
                beginTransaction().remove(this@PickerFragment).commit()
            }
        }
    }
}
