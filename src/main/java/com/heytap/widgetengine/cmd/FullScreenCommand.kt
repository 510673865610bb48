/*
 * Builds a command that opens FullScreenAnimActivity with a widget id and an address, and carries
 * those two values through a Parcel. FullScreenCommandFactory reads the address attribute from the
 * XML element and takes the id from the root's widget data, or 0 when there is none. When execute2
 * runs, it looks up the root's id again and prefers it to the stored one.
 */
package com.heytap.widgetengine.cmd

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.FullScreenAnimActivity
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.WeLog
import org.w3c.dom.Element

/**
 * Opens the widget's full-screen animation (`<FullScreenCommand address/>`): FullScreenAnimActivity
 * shows the widget's full-screen layout under the given address.
 */
data class FullScreenCommand(val widgetId: Int, val address: String) : WidgetCommand, Parcelable {
    override fun execute2(context: RenderContext, screenRoot: ScreenElementRoot?, appWidgetId: Int): DelayedCommand? {
        // The live root's widget id wins; the id stored at parse time is used only when the root
        // or its widget data is null.
        val id = screenRoot?.widgetData?.widgetId ?: widgetId
        val intent = Intent(context.sdkContext, FullScreenAnimActivity::class.java)
            .putExtra("appWidgetId", id)
            .putExtra("FullScreenAnimActivity.address", address)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed start is logged and not rethrown, and the command returns null either way.
        try {
            context.sdkContext.startActivity(intent)
        } catch (e: Exception) {
            WeLog.error("FullScreenCommand", "start e=${e.message}")
        }
        return null
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order (int, then string) must match the read order in createFromParcel.
        out.writeInt(widgetId)
        out.writeString(address)
    }

    companion object CREATOR : Parcelable.Creator<FullScreenCommand> {
        override fun createFromParcel(parcel: Parcel): FullScreenCommand =
            FullScreenCommand(parcel.readInt(), parcel.readString() ?: "")

        override fun newArray(size: Int): Array<FullScreenCommand?> = arrayOfNulls(size)
    }
}

class FullScreenCommandFactory(private val element: Element) : CommandParser {
    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand =
        FullScreenCommand(root?.widgetData?.widgetId ?: 0, element.getAttribute("address"))
}
