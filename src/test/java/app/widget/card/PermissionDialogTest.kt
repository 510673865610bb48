/*
 * Builds a PermissionDialog under Robolectric with one permission row and a caller message. It
 * then checks that the view the list adapter gives for position 0 is a text view holding that
 * message.
 */
package app.widget.card

import android.view.ContextThemeWrapper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionDialogTest {
    /** A message the caller sets is the one shown above the permission rows. */
    @Test
    fun callersMessageIsShown() {
        // The AppCompat theme is wrapped around the application context so that the dialog's views
        // have a theme to inflate with.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)
        val builder = PermissionDialog(context).setPermissions(mapOf("Location" to "Shows the local weather"))
        builder.setMessage("Allow these to show the weather")

        val dialog = builder.show()

        // Passing null as the reused view makes the adapter create a fresh one for the first
        // position.
        val header = dialog.listView.adapter.getView(0, null, dialog.listView) as TextView
        assertEquals("Allow these to show the weather", header.text.toString())
    }
}
