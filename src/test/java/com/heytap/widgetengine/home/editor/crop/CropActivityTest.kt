/*
 * Drives CropActivity under Robolectric. A solid red 400x300 PNG is written to the cache, and the
 * system crop intent must resolve to CropActivity. Once that picture shows in the clip view, the
 * confirm tap must answer RESULT_OK with a 120x60 red bitmap carried in a BitmapBinder.
 */
package com.heytap.widgetengine.home.editor.crop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import app.datastore.IdRes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import widget.crop.BitmapBinder
import java.io.File

/**
 * Native graphics mode gives bitmaps real pixels, so the getPixel colour checks below compare
 * actual decoded and clipped content.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropActivityTest {
    /** The crop intent with a picture: confirm hands back the clip at the asked output size. */
    @Test
    fun confirmReturnsTheClipAtTheOutputSize() {
        val context = RuntimeEnvironment.getApplication()
        val picture = File(context.cacheDir, "photo.png")
        picture.outputStream().use {
            // A single colour makes every part of the clip red, so the checks do not depend on
            // where the crop frame sits on the picture.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val intent = Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(picture), "image/*")
            .putExtra("outputX", 120).putExtra("outputY", 60).putExtra("title", "crop")
        // This proves the manifest declares the crop action with image data for CropActivity;
        // without such a filter resolveActivity returns null and !! throws.
        val resolved = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(CropActivity::class.java.name, resolved.name)

        Robolectric.buildActivity(CropActivity::class.java, intent.setClassName(context, resolved.name)).setup().use { controller ->
            val activity = controller.get()
            val clipView = activity.findViewById<PictureClipView>(IdRes.cropView)!!
            // After 30 seconds the wait gives up without failing; a picture that never loaded then
            // fails the pixel assertion at the end.
            val deadline = System.currentTimeMillis() + 30_000
            // The picture decodes on the IO dispatcher and comes back on the main looper.
            while (clipView.clipBitmap().getPixel(60, 30) != Color.RED && System.currentTimeMillis() < deadline) {
                // The sleep lets the IO thread finish decoding; idling then runs the main-looper
                // work that hands the bitmap to the view.
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            activity.findViewById<TextView>(IdRes.confirmButton)!!.performClick()

            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            val clip = (shadowOf(activity).resultIntent.extras!!.getBinder("data") as BitmapBinder).getBitmap()
            // The source is 4:3 and the asked output is 2:1 at 120x60; the result must have
            // exactly those dimensions.
            assertEquals(120 to 60, clip.width to clip.height)
            assertEquals(Color.RED, clip.getPixel(60, 30))
        }
    }
}
