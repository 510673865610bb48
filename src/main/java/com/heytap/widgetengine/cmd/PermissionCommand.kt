package com.heytap.widgetengine.cmd

import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot

/**
 * Asks for the permissions a widget's data binders need. CommandReceiver collects them before the
 * other commands run and opens the permission screen for those not granted.
 */
data class PermissionCommand(val tag: String, val permissions: Array<String>?) : WidgetCommand, Parcelable {
    override fun execute2(context: RenderContext, screenRoot: ScreenElementRoot?, appWidgetId: Int): DelayedCommand? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(tag)
        out.writeStringArray(permissions)
    }

    override fun equals(other: Any?): Boolean =
        other is PermissionCommand && tag == other.tag && permissions.contentEquals(other.permissions)

    override fun hashCode(): Int = 31 * tag.hashCode() + permissions.contentHashCode()

    companion object CREATOR : Parcelable.Creator<PermissionCommand> {
        override fun createFromParcel(parcel: Parcel): PermissionCommand =
            PermissionCommand(parcel.readString() ?: "", parcel.createStringArray())

        override fun newArray(size: Int): Array<PermissionCommand?> = arrayOfNulls(size)
    }
}
