package dialog

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.heytap.colorfulengine.R

/**
 * Introduction panel: an image (or a video laid over it), a title, a description and two buttons.
 * The confirm button asks for the given permissions when they are missing; the panel closes on
 * either button.
 */
class IntroductionDialog(
    private val activity: Activity,
    imageRes: Int,
    title: String,
    description: String,
    private val permissions: Array<String>
) : Dialog(activity) {

    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.introduction_dialog, null)
    private var requestPermission = false

    init {
        setContentView(contentView)
        contentView.requireViewById<ImageView>(R.id.introduction_panel_img).setImageResource(imageRes)
        contentView.requireViewById<TextView>(R.id.introduction_panel_title).text = title
        contentView.requireViewById<TextView>(R.id.introduction_panel_description).text = description
        contentView.requireViewById<View>(R.id.introduction_panel_confirm).setOnClickListener {
            if (permissions.any { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }) {
                requestPermission = true
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
            }
            dismiss()
        }
        contentView.requireViewById<View>(R.id.introduction_panel_cancel).setOnClickListener { dismiss() }
    }

    /** True once the panel has asked for its permissions: the process must live on for the answer. */
    fun isRequestPermission(): Boolean = requestPermission

    companion object {
        private const val REQUEST_CODE = 0x12
    }
}
