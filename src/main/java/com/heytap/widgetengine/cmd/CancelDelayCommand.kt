/*
 * A parcelable command that cancels a target's pending delayed tasks for one widget, gated by an
 * optional condition expression. execute2 does nothing without a root and never returns a delayed
 * command.
 */
package com.heytap.widgetengine.cmd

import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import text.StringUtils
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.service.CommandReceiver
import expression.BaseExpression

data class CancelDelayCommand(val target: String, val condition: String) : WidgetCommand, Parcelable {

    override fun execute2(context: RenderContext, root: ScreenElementRoot?, appWidgetId: Int): DelayedCommand? {
        if (root == null) return null

        // If the condition does not parse to an expression, ok stays true and the cancel goes
        // ahead unconditionally.
        val expression: BaseExpression? = BaseExpression.parse(condition, root)
        var ok = true
        if (expression != null) {
            // Any evaluation of zero or below blocks the cancel, so a condition reading 0.0 or
            // -1.0 leaves tasks pending.
            if (!(expression.evaluate(root.dataStore) > 0)) {
                ok = false
            }
        }
        if (ok) {
            dispatch(appWidgetId, target)
        }


        return null;
    }

    private fun dispatch(appWidgetId: Int, target: String) {
        // An empty target skips the call, so no cancel is issued at all.
        if (!StringUtils.isEmpty(target)) {
            CommandReceiver.obtainDelayThread().cancelTasks(appWidgetId, target)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(target)
        out.writeString(condition)
    }

    companion object CREATOR : Parcelable.Creator<CancelDelayCommand> {
        override fun createFromParcel(parcel: Parcel): CancelDelayCommand {
            // Both strings must be non-null in the parcel, read in write order.
            return CancelDelayCommand(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<CancelDelayCommand?> {
            return arrayOfNulls(size)
        }
    }
}
