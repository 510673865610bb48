/*
 * Captures target and condition attributes from an XML element and turns them into a
 * CancelDelayCommand.
 */
package com.heytap.widgetengine.cmd

import app.datastore.RenderContext
import text.StringUtils
import com.heytap.widgetengine.ScreenElementRoot
import org.w3c.dom.Element

class CancelDelayCommandParser(ele: Element) : CommandParser {
    private val target: String
    private val condition: String

    init {
        target = ele.getAttribute("target")
        condition = ele.getAttribute("condition")
    }

    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand? {
        // An empty target produces no command at all, so callers must allow null here.
        return if (StringUtils.isEmpty(target)) null else CancelDelayCommand(target, condition)
    }
}
