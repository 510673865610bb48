/*
 * Captures vibration attributes from an XML element and builds a new VibrateCommand from them on
 * every create call.
 */
package com.heytap.widgetengine.cmd

import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import org.w3c.dom.Element

/**
 * handle vibrator asset resource
 */
class VibrateCommandParser(ele: Element) : CommandParser {

    private val spacetime = ele.getAttribute("spacetime")
    private val duration = ele.getAttribute("duration")
    private val loop = ele.getAttribute("loop")
    private val condition = ele.getAttribute("condition")
    private val stop = ele.getAttribute("stop")

    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand? {
        // Non-numeric times become 0. loop is true only for "true" in any letter case, while stop
        // also accepts "1", so loop="1" stays false.
        return VibrateCommand(spacetime.toLongOrNull() ?: 0,
            duration.toLongOrNull() ?: 0,
            loop.toBoolean(),
            condition,
            stop == "1" || stop.toBoolean())
    }
}
