/*
 * Defines a parcelable command that sets one attribute of a named element to a fixed string value.
 * The command can be gated by an expression and delayed. execute evaluates the condition against
 * the root's data store, then posts dispatch to the handler of an Activity that implements
 * HandlerProvider. dispatch later splits the target path, looks the element up in the root and
 * passes the attribute and value to onValueChanged. The parcel methods and ParcelCreator must keep
 * the same field order.
 */
package com.heytap.widgetengine.cmd

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import app.datastore.HandlerProvider
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import expression.BaseExpression
import widget.element2.ViewElement

/**
 * BasicCommand 描述指令数据结构，用于触发动作的指令
 * 含指令目标控件变量名称，目标值，触发行为条件，延迟执行时间等属性。
 * 执行动作时使用 Activity 提供的 Handler 延迟执行。
 */
class BasicCommand(
    // 目标路径（animal.x）
    private val target: String,

    // 数据项的值
    private val value: String,

    // 通用表达式
    private val condition: String,

    // 延时时间（ms）
    private val delay: Long,
): WidgetCommand {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BasicCommand> = ParcelCreator()

        private fun dispatch(command: BasicCommand, root: ScreenElementRoot) {
            // Splits the path at dots, so "animal.x" gives element "animal" and attribute "x". At
            // least one dot is expected, and any parts after the second are ignored.
            val targets: List<String> = command.target.split(".")
            val eleName = targets[0]
            val attribute = targets[1]
            val pair = root.findElement(eleName)
            // Only ViewElement targets are updated; a missing element or an element of another
            // type makes the call a no-op.
            val ele = pair?.second as? ViewElement
            ele?.onValueChanged(attribute, command.value)
        }
    }

    override fun execute2(
        context: RenderContext,
        root: ScreenElementRoot?,
        appWidgetId: Int
    ): DelayedCommand? {
        // Does nothing here; this command acts only through execute, which needs an Activity for
        // its Handler.
        return null
    }

    fun execute(activity: Activity, root: ScreenElementRoot?, appWidgetId: Int) {

        (activity as? HandlerProvider)?.also { provider ->
            root?.also {
                val conditionExpression = BaseExpression.build(condition, root)
                // With no built expression the command always runs; otherwise only a positive
                // result schedules it, so 1.0 runs it and 0.0 or -1.0 do not.
                if (conditionExpression == null || conditionExpression.evaluate(root.dataStore) > 0.0) {
                    // The delay is in milliseconds, and root stays strongly referenced until the
                    // posted task runs.
                    provider.handler.postDelayed({ dispatch(this@BasicCommand, root) }, delay)
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(target)
        out.writeString(value)
        out.writeString(condition)
        out.writeLong(delay)
    }

    class ParcelCreator : Parcelable.Creator<BasicCommand> {
        override fun newArray(size: Int): Array<BasicCommand?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): BasicCommand {
            val target = parcel.readString()!!
            val value = parcel.readString()!!
            val condition = parcel.readString()!!
            val delay = parcel.readLong()
            return BasicCommand(target, value, condition, delay)
        }

    }

    override fun toString(): String {
        return "BasicCommand(target=$target, value=$value, condition=$condition, delay=$delay)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BasicCommand) return false

        if (target != other.target) return false
        if (value != other.value) return false
        if (condition != other.condition) return false
        if (delay != other.delay) return false

        return true
    }

    override fun hashCode(): Int {
        var result = target.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + condition.hashCode()
        result = 31 * result + delay.hashCode()
        return result
    }
}
