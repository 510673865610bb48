/*
 * Reads the command attribute from an XML element once at construction and builds a BinderCommand
 * from it on each create call.
 */
package com.heytap.widgetengine.cmd

import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import org.w3c.dom.Element

class BinderCommandParser(ele: Element) : CommandParser {
    private val element: Element
    private val command: String

    init {
        element = ele
        command = element.getAttribute("command")
    }

    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand {
        // With no root or no widget data the widget id falls back to 0.
        return BinderCommand(command, root?.widgetData?.widgetId ?: 0)
    }
}
