/*
 * Calls a content provider method named by XML attributes and carries the uri, method and arg
 * strings through a Parcel. ProviderCommandFactory copies the attributes as they are read.
 * execute2 runs the call on the render context's content resolver and ignores the returned Bundle.
 */
package com.heytap.widgetengine.cmd

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.WeLog
import org.w3c.dom.Element

/**
 * Calls a content provider: `<ProviderCommand uri method arg/>` runs ContentResolver.call, and the
 * widget's data binders are asked to query again when it returns.
 */
data class ProviderCommand(val uri: String, val method: String, val arg: String) : WidgetCommand, Parcelable {
    override fun execute2(context: RenderContext, screenRoot: ScreenElementRoot?, appWidgetId: Int): DelayedCommand? {
        // Without a uri or a method there is nothing to call, so the command does nothing.
        if (uri.isEmpty() || method.isEmpty()) return null
        try {
            // An empty arg is passed as null and no extras Bundle is sent; the call runs
            // synchronously on the calling thread.
            context.sdkContext.contentResolver.call(Uri.parse(uri), method, arg.ifEmpty { null }, null)
        } catch (e: Exception) {
            // Exceptions from the call, such as an unknown authority, are logged and not rethrown.
            WeLog.error("ProviderCommand", "call $uri $method e=${e.message}")
        }
        return null
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uri)
        out.writeString(method)
        out.writeString(arg)
    }

    companion object CREATOR : Parcelable.Creator<ProviderCommand> {
        override fun createFromParcel(parcel: Parcel): ProviderCommand =
            ProviderCommand(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "")

        override fun newArray(size: Int): Array<ProviderCommand?> = arrayOfNulls(size)
    }
}

class ProviderCommandFactory(private val element: Element) : CommandParser {
    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand =
        ProviderCommand(element.getAttribute("uri"), element.getAttribute("method"), element.getAttribute("arg"))
}
