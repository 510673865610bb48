package app.widget.editor

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.f_2
import com.heytap.widgetengine.util.WeLog
import contract.c_2
import contract.d_2

class GalleryPickContract(private val maxCount: Int) : c_2(maxCount) {
    override fun a( context: Context,  input: f_2): Intent =
        if (isPackageInstalled( context = context,"com.coloros.gallery3d")) {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                // This may be null, which leaves the intent without a type.
                type = getMimeType(input.a())
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                putExtra("max-count-limit", maxCount)
                setPackage("com.coloros.gallery3d")
            }
        } else {
            super.a( context, input)
        }

    private fun getMimeType(mediaType: d_2.e_2): String? = when (mediaType) {
        is d_2.c_2 -> "image/*"
        is d_2.d_3 -> mediaType.a()
        is d_2.b_2 -> null
    }

    private fun isPackageInstalled( context: Context, packageName: String): Boolean = try {
        // From API 33 the PackageInfoFlags overload is used. Older versions take plain int flags.
        val packageInfo = if (Build.VERSION.SDK_INT >= 33) context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L)) else context.packageManager.getPackageInfo(
            packageName, 0
        )
        packageInfo != null
    } catch (exception: Exception) {
        // A missing package throws NameNotFoundException, which lands here and counts as not
        // installed.
        WeLog.warn( "MultiplePhotoLauncher", " packageName = $packageName isPackageExist catch e = ${exception.message}"
        )
        false
    }

}
