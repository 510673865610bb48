/*
 * A parcelable command that carries an external action name, two condition expressions and a
 * delay. execute2 does nothing and returns null; the work happens in scheduleClose, which handles
 * only the "closeScreen" action by posting a delayed finish on the activity's handler. The first
 * condition decides whether to schedule at all, and the second is checked again when the delay
 * expires.
 */
package com.heytap.widgetengine.cmd

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import app.datastore.HandlerProvider
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import expression.BaseExpression

data class ExternCommand(
    val command: String,
    val condition: String,
    val delayCondition: String,
    val delay: Long
) : WidgetCommand, Parcelable {

    override fun execute2(
        context: RenderContext,
        root: ScreenElementRoot?,
        appWidgetId: Int
    ): DelayedCommand? {
        return null
    }

    // Finishes the activity after [delay] ms when both conditions hold.
    fun scheduleClose(activity: Activity?, root: ScreenElementRoot?, appWidgetId: Int) {
        if (root == null) {
            return
        }
        // Only activities that implement HandlerProvider supply the handler used for posting; any
        // other activity is ignored.
        if (activity is HandlerProvider) {
            if (command == "closeScreen") {
                var expression: BaseExpression? =
                    BaseExpression.parse(condition, root)
                // A condition that does not parse counts as satisfied; a parsed one must evaluate
                // above 0.
                if (expression == null ||
                    expression.evaluate(root.dataStore) > 0
                ) {
                    activity.handler
                        .postDelayed({
                            // The delay condition is parsed and evaluated when the post fires, so
                            // data-store changes during the wait decide whether the activity
                            // finishes.
                            val delayExpression: BaseExpression? =
                                BaseExpression.parse(delayCondition, root)
                            if ((delayExpression == null || delayExpression.evaluate(root.dataStore) > 0)
                            ) {
                                activity.finish()
                            }
                        }, delay)

                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(command)
        out.writeString(condition)
        out.writeString(delayCondition)
        out.writeLong(delay)
    }

    companion object CREATOR : Parcelable.Creator<ExternCommand> {
        /**
         * Strings and then the long are read in the order writeToParcel wrote them; any null
         * string throws.
         */
        override fun createFromParcel(parcel: Parcel): ExternCommand {
            return ExternCommand(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<ExternCommand?> {
            return arrayOfNulls(size)
        }
    }
}
