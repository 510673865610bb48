/*
 * Parses a sound command element from the widget layout XML into a reusable node, and on each
 * create call turns it into a SoundCommand. Attributes are read once in the constructor. Nested
 * Trigger children with action start or stop are parsed into two lists that keep only ValueCommand
 * and VibrateCommandParser entries. create resolves the sound path against the widget file, works
 * out the play status and builds each trigger command with the same context and root, so trigger
 * commands are rebuilt every time a sound command is created.
 */
package com.heytap.widgetengine.cmd

import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.AppUtils
import expression.Expression
import org.w3c.dom.Element
import org.w3c.dom.Node

class SoundCommandNode(ele: Element, root: ScreenElementRoot) : CommandParser {
    private val element = ele
    private val sound = ele.getAttribute("sound")
    /**
     * Holds the compiled sound attribute; when it is null, create and preloadSound use the raw
     * attribute text as the path.
     */
    private val soundExpr = Expression.create(sound, root)
    private val volume = ele.getAttribute("volume")
    private val loop = ele.getAttribute("loop")
    private val keepCurrent = ele.getAttribute("keepCur")
    private val stop = ele.getAttribute("stop")
    private val status = ele.getAttribute("status")
    private val startCommands: MutableList<CommandParser?> = mutableListOf()
    private val stopCommands: MutableList<CommandParser?> = mutableListOf()

    init {
        ele.childNodes.apply {
            for (index in 0..this.length) {
                val item = item(index)
                // Only element children are considered, so text and comment nodes between
                // triggers, and any null item, are skipped.
                if (item != null && item.nodeType == Node.ELEMENT_NODE) {
                    val element = item as Element
                    val nodeName = element.nodeName
                    if (nodeName == "Trigger") {
                        // A Trigger whose action is neither start nor stop adds nothing to either
                        // list.
                        if (element.getAttribute("action") == "start") {
                            startCommands.addAll(
                                CommandParser.parseChildren(
                                    element,
                                    root
                                ).filter { it is ValueCommand || it is VibrateCommandParser })
                        }
                        if (element.getAttribute("action") == "stop") {
                            stopCommands.addAll(
                                CommandParser.parseChildren(
                                    element,
                                    root
                                ).filter { it is ValueCommand || it is VibrateCommandParser }
                            )
                        }
                    }
                }
            }
        }
    }

    override fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand? {
        root?.let {
            val value = if (soundExpr == null) sound else soundExpr.evaluateString(it.dataStore)
            // An empty or null evaluated sound ends creation with no command, so the trigger
            // commands are not built either.
            if (value.isNullOrEmpty()) return null
            val soundUrl = root.widgetFile.resolvePath(root, value)
            // status takes precedence; otherwise derived from the "stop" attribute
            val soundStatus = when (status) {
                "-1" -> -1
                "0" -> 0
                "1" -> 1
                else -> if (stop == "1" || stop.toBoolean()) 0 else 1
            }
            // Example: an empty status with stop "true" gives status 0, and stop "1" also gives 0,
            // while an empty stop gives 1. Volume falls back to 0f when parseFloatOrDefault
            // rejects the text, and a null resolved path becomes an empty string.
            return SoundCommand(
                soundUrl ?: "",
                AppUtils.parseFloatOrDefault(volume, 0f),
                loop.toBoolean(),
                keepCurrent.toBoolean(),
                soundStatus,
                startCommands.map { it?.create(context, root) },
                stopCommands.map { it?.create(context, root) }
            )
        }
        return null
    }

    fun preloadSound(root: ScreenElementRoot?) {
        root?.let {
            // Only a literal, non-empty sound path is resolved ahead of time; a path driven by an
            // expression depends on data store values and is resolved in create.
            if (sound.isNotEmpty() && soundExpr == null) {
                root.widgetFile.resolvePath(root, sound)
            }
        }
    }
}
