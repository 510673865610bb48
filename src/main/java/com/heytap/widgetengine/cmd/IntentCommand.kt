/*
 * Describes an Android intent as six strings and sends it through the render context's host
 * Context. IntentCommandFactory reads the element's attributes into these strings and turns the
 * broadcast and service flags into a single target word. toIntent builds the Intent from the
 * fields that are not empty, and execute2 sends it according to target. The six strings travel
 * through a Parcel in declaration order.
 */
package com.heytap.widgetengine.cmd

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.WeLog
import org.w3c.dom.Element

/**
 * Starts what an `<IntentCommand action package class uri type broadcast service/>` names: an
 * activity by default, a broadcast with broadcast="true", a service with service="true".
 */
data class IntentCommand(
    val action: String,
    val packageName: String,
    val className: String,
    val uri: String,
    val type: String,
    val target: String,
) : WidgetCommand, Parcelable {
    fun toIntent(): Intent {
        val intent = Intent()
        // Empty fields are skipped, not set, so an element without an action leaves the intent's
        // action null.
        if (action.isNotEmpty()) intent.action = action
        if (packageName.isNotEmpty()) {
            // A class name is used only together with a package, which makes the intent explicit.
            // A package without a class only limits which app may handle the intent.
            if (className.isNotEmpty()) intent.setClassName(packageName, className) else intent.setPackage(packageName)
        }
        val data = if (uri.isNotEmpty()) Uri.parse(uri) else null
        if (data != null || type.isNotEmpty()) intent.setDataAndType(data, type.ifEmpty { null })
        return intent
    }

    override fun execute2(context: RenderContext, screenRoot: ScreenElementRoot?, appWidgetId: Int): DelayedCommand? {
        val host: Context = context.sdkContext
        val intent = toIntent()
        try {
            // Any other target, including the factory's "activity", starts an activity with
            // NEW_TASK, so the start does not depend on the host being an Activity.
            when (target) {
                "broadcast" -> host.sendBroadcast(intent)
                "service" -> host.startService(intent)
                else -> host.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) {
            // Failures, such as an activity that can't be resolved or a refused service start, are
            // logged with the intent and not rethrown.
            WeLog.error("IntentCommand", "execute $intent e=${e.message}")
        }
        return null
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order must match the six reads in createFromParcel.
        out.writeString(action)
        out.writeString(packageName)
        out.writeString(className)
        out.writeString(uri)
        out.writeString(type)
        out.writeString(target)
    }

    companion object CREATOR : Parcelable.Creator<IntentCommand> {
        override fun createFromParcel(parcel: Parcel): IntentCommand = IntentCommand(
            parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
            parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
        )

        override fun newArray(size: Int): Array<IntentCommand?> = arrayOfNulls(size)
    }
}

class IntentCommandFactory(private val element: Element) : CommandParser {
    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand {
        val target = when {
            // toBoolean is true only for "true", ignoring case. If both broadcast and service are
            // true, broadcast wins because it is checked first.
            element.getAttribute("broadcast").toBoolean() -> "broadcast"
            element.getAttribute("service").toBoolean() -> "service"
            else -> "activity"
        }
        return IntentCommand(
            element.getAttribute("action"), element.getAttribute("package"), element.getAttribute("class"),
            element.getAttribute("uri"), element.getAttribute("type"), target,
        )
    }
}
