/*
 * Reads command, condition, delayCondition and delay attributes from an XML element and builds an
 * ExternCommand with a numeric delay.
 */
package com.heytap.widgetengine.cmd

import app.datastore.RenderContext
import text.StringUtils
import com.heytap.widgetengine.ScreenElementRoot
import org.w3c.dom.Element

class ExternCommandParser(ele: Element) : CommandParser {

    private val command: String = ele.getAttribute("command")
    private val condition: String = ele.getAttribute("condition")
    private val delayCondition: String = ele.getAttribute("delayCondition")
    private val delay: String = ele.getAttribute("delay")

    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand {
        // When parseLong returns null the delay defaults to 0, so a close is posted without
        // waiting.
        var delay: Long? = StringUtils.parseLong(this.delay)
        if (delay == null) {
            delay = 0
        }
        return ExternCommand(command, condition, delayCondition, delay)
    }
}
