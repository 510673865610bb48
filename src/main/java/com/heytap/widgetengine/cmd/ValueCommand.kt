/*
 * Although named like a command, this is a CommandParser: it captures target, value, condition and
 * delay attributes from XML and builds a BasicCommand from them on each create call.
 */
package com.heytap.widgetengine.cmd

import app.datastore.RenderContext
import text.StringUtils
import com.heytap.widgetengine.ScreenElementRoot
import org.w3c.dom.Element

class ValueCommand(ele: Element) : CommandParser {
    private val target: String = ele.getAttribute("target")
    private val value: String = ele.getAttribute("value")
    private val condition: String = ele.getAttribute("condition")
    private val delay: String = ele.getAttribute("delay")

    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand {
        // A delay that parseLong returns as null becomes 0L.
        var delay = StringUtils.parseLong(this.delay)
        if (delay == null) {
            delay = 0L
        }
        return BasicCommand(target, value, condition, delay)
    }
}
