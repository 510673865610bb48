/*
 * Reads the attributes of one XML command element once at construction and turns them into a
 * VariableCommand when create is called.
 */
package com.heytap.widgetengine.cmd

import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import org.w3c.dom.Element

class ExpressionCommandParser(ele: Element) : CommandParser {

    private val element = ele
    private val tag = ele.getAttribute("tag")
    private val name = ele.getAttribute("name")
    private val type = ele.getAttribute("type")
    private val expression = ele.getAttribute("expression")
    private val condition = ele.getAttribute("condition")
    private val delayCondition = ele.getAttribute("delayCondition")

    private val delay = ele.getAttribute("delay")

    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand? {
        // Both name and expression are required, or no command is produced. A delay of "250"
        // becomes 250, while a non-numeric delay becomes 0.
        if (!name.isNullOrEmpty() && !expression.isNullOrEmpty()) {
            return VariableCommand(
                tag,
                name,
                type ?: "",
                expression,
                condition ?: "",
                delayCondition,
                delay.toLongOrNull() ?: 0L
            )
        }
        return null
    }
}
