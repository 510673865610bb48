/*
 * Exercises MultiplePhotoPreviewActivity under Robolectric with native graphics, using small
 * solid-colour PNGs and an intent built like the launcher's. Each test drives the screen through
 * its views and fragments, and then polls with waitFor, because the pictures load on IO threads.
 * The tests cover removing and reordering pictures, the picture limit, the single picker after the
 * list empties and the screen restarts, and centerCrop on its own.
 */
package com.heytap.widgetengine.home.editor.preview

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.editor.preview.BitmapListBinder
import app.editor.preview.PickerFragment
import app.editor.preview.PrimaryFragment
import app.editor.preview.TabAdapter
import app.editor.preview.centerCrop
import com.heytap.colorfulengine.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiplePhotoPreviewActivityTest {
    /** The launcher's intent with three pictures: remove the first, move the last before the other, done hands them back in that order. */
    @Test
    fun removedAndMovedPicturesComeBackInTheirNewOrder() {
        val uris = pictures(Color.RED, Color.GREEN, Color.BLUE)
        Robolectric.buildActivity(MultiplePhotoPreviewActivity::class.java, launcherIntent(uris)).setup().use { controller ->
            val activity = controller.get()
            val tabs = activity.findViewById<RecyclerView>(R.id.photo_tabs)!!
            // A holder at position 2 means all three tabs are bound; with selectPos 0 the remove
            // then drops the first, red picture.
            waitFor { tabs.findViewHolderForAdapterPosition(2) != null }

            activity.findViewById<View>(R.id.photo_remove)!!.performClick()
            // Waits for both the shrink to two items and a bound holder at 1, because onMove below
            // needs the holders of positions 1 and 0.
            waitFor { tabs.adapter!!.itemCount == 2 && tabs.findViewHolderForAdapterPosition(1) != null }

            // The second thumbnail dragged onto the first, as the tab strip's drag helper reports it.
            val fragment = activity.supportFragmentManager.fragments.single() as PrimaryFragment
            // After the removal the list is [green, blue]; moving position 1 onto 0 gives [blue,
            // green], which is uris[2], uris[1].
            PrimaryFragment.MoveCallback(fragment, tabs as CustomCOUIRecyclerView)
                .onMove(tabs, tabs.findViewHolderForAdapterPosition(1)!!, tabs.findViewHolderForAdapterPosition(0)!!)
            waitFor { (tabs.adapter as TabAdapter).items == listOf(uris[2], uris[1]) }

            activity.findViewById<View>(R.id.photo_create)!!.performClick()
            // The result is only read once the activity is finishing, so it cannot be checked
            // before done has set it.
            waitFor { activity.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            val result = shadowOf(activity).resultIntent
            assertEquals(listOf(uris[2], uris[1]).map { it.toString() }, result.getStringArrayListExtra("uriList"))
            val bitmaps = (result.extras!!.getBinder("listOut") as BitmapListBinder).getBitmaps()
            // Pixel (20, 15) lies in the middle of each 40x30 picture, whose size equals
            // outputX/outputY; the colours therefore give the order of the returned bitmaps.
            assertEquals(listOf(Color.BLUE, Color.GREEN), bitmaps.map { it!!.getPixel(20, 15) })
        }
    }

    /** Picked pictures join the list only while all of them fit under the launcher's maximum. */
    @Test
    fun picturesBeyondTheMaximumAreNotAdded() {
        // Five pictures are made: the first three open the screen and the last two are used as
        // picks.
        val uris = pictures(Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE)
        Robolectric.buildActivity(MultiplePhotoPreviewActivity::class.java, launcherIntent(uris.take(3))).setup().use { controller ->
            val activity = controller.get()
            val tabs = activity.findViewById<RecyclerView>(R.id.photo_tabs)!!
            waitFor { tabs.adapter!!.itemCount == 3 }
            // maxItems is 4 and three are listed. Picking uris 3 and 4 together would make five,
            // so neither joins and the count stays 3. Picking uris 4 alone makes four.
            for ((picked, listed) in listOf(uris.drop(3) to 3, uris.drop(4) to 4)) {
                activity.findViewById<View>(R.id.photo_select)!!.performClick()
                // newRawUri holds the first pick and the rest are added as further items, forming
                // a multi-item clip.
                val clip = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
                // The picker intent that the select tap started is answered with RESULT_OK and
                // that clip.
                shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
                waitFor { tabs.adapter!!.itemCount == listed }
            }
            assertEquals("Too many pictures", ShadowToast.getTextOfLatestToast())
            // All or nothing: nothing from the rejected pair is listed, and white (index 4) is
            // appended after the original three.
            assertEquals(uris.take(3) + uris[4], (tabs.adapter as TabAdapter).items)
        }
    }

    /** The only picture removed, the screen left and shown again: one picker stays, not one per return. */
    @Test
    fun emptyListShowsOnePickerAfterARestart() {
        val uris = pictures(Color.RED)
        Robolectric.buildActivity(MultiplePhotoPreviewActivity::class.java, launcherIntent(uris)).setup().use { controller ->
            val activity = controller.get()
            val tabs = activity.findViewById<RecyclerView>(R.id.photo_tabs)!!
            waitFor { tabs.findViewHolderForAdapterPosition(0) != null }
            activity.findViewById<View>(R.id.photo_remove)!!.performClick()
            // Removing the only picture empties the list, and a PickerFragment is shown in its
            // place.
            waitFor { activity.supportFragmentManager.fragments.any { it is PickerFragment } }

            // Stop, restart and resume replay the path a return to the screen takes; adding a
            // picker on each return would leave two.
            controller.pause().stop().restart().start().resume()
            waitFor { tabs.adapter!!.itemCount == 0 }
            // An extra 100 ms of looper time lets any late fragment transaction run before the
            // count, so a second picker would be seen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals(1, activity.supportFragmentManager.fragments.count { it is PickerFragment })
        }
    }

    /** A wide picture shrunk and cropped to a narrower one keeps its middle: red | green | blue quarters give all green. */
    @Test
    fun centerCropKeepsTheMiddleWhenScalingDown() {
        val source = Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GREEN)
            for (x in 0 until 200) for (y in 0 until 200) { setPixel(x, y, Color.RED); setPixel(x + 600, y, Color.BLUE) }
        }
        // The 800x200 source is red in x 0..199, green in 200..599 and blue in 600..799. Halved to
        // height 100 it is 400x100, and a centred 200-wide cut takes scaled x 100..299, which is
        // all green.
        val cropped = source.centerCrop(200, 100)
        // Columns 5 and 194 sit just inside both cut edges, where red or blue would appear if the
        // cut were not centred.
        assertEquals(listOf(Color.GREEN, Color.GREEN), listOf(cropped.getPixel(5, 50), cropped.getPixel(194, 50)))
    }

    /**
     * Each colour becomes a 40x30 PNG named by its index, so list position, file name and colour
     * stay matched for the assertions.
     */
    private fun pictures(vararg colors: Int): List<Uri> = colors.mapIndexed { i, color ->
        val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), "picked$i.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file)
    }

    /** The extras MultiplePhotoLauncher puts on its intent. */
    private fun launcherIntent(uris: List<Uri>): Intent {
        val context = RuntimeEnvironment.getApplication()
        // saveDir is created before the launch; maxItems 4 is the cap tested above, and
        // outputX/outputY equal the picture size.
        return Intent(context, MultiplePhotoPreviewActivity::class.java)
            .putExtra("listIn", uris.toTypedArray()).putExtra("listOrigin", uris.toTypedArray()).putExtra("selectPos", 0)
            .putExtra("saveDir", File(context.cacheDir, "temp_img").apply { mkdirs() }.path)
            .putExtra("maxItems", 4).putExtra("outputX", 40).putExtra("outputY", 30)
    }

    /** Runs the main looper, frames included, until [done] holds (30 s at most: the loads run on IO threads). */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            // idleFor advances the paused looper's clock, so delayed messages and frames due
            // within 20 ms run, not only the work already queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        // Reached only when done never held; because the loop checks at its end, done is tested
        // once more even after the deadline passes.
        throw AssertionError("timed out")
    }
}
