/*
 * Defines the parser contract that turns XML command elements into runtime widget commands, plus
 * two helpers that walk an element's children and pick a parser per tag name. parseChildren
 * accepts the full set of command tags, while parseStateChildren accepts only VariableCommand and
 * ProviderCommand. Parsers are built once from XML, and create is called later with a render
 * context to produce the command itself.
 */
package com.heytap.widgetengine.cmd

import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import org.w3c.dom.Element
import org.w3c.dom.Node

interface CommandParser {
    companion object CommandParsers {

        /**
         * Returns parsers in document order, one per recognised child element.
         */
        fun parseChildren(item: Element, root: ScreenElementRoot): ArrayList<CommandParser> {
            var child: Element
            val commands = ArrayList<CommandParser>()
            val list = item.childNodes
            var i = 0
            val N = list.length
            while (i < N) {
                val node = list.item(i)
                // Text, comment and other non-element nodes are skipped.
                if (node != null && Node.ELEMENT_NODE == node.nodeType && node is Element) {
                    var command: CommandParser? = null
                    child = node
                    // Tag names not listed here leave command null and are silently dropped, so a
                    // misspelt tag yields no parser and no error.
                    when (child.nodeName) {
                        "SoundCommand" -> command = SoundCommandNode(child, root)
                        "VariableCommand" -> command = ExpressionCommandParser(child)
                        "IntentCommand" -> command = IntentCommandFactory(child)
                        "BinderCommand" -> command = BinderCommandParser(child)
                        "ProviderCommand" -> command = ProviderCommandFactory(child)
                        "FullScreenCommand" -> command = FullScreenCommandFactory(child)
                        "VibratorCommand" -> command = VibrateCommandParser(child)
                        "ExternCommand" -> command = ExternCommandParser(child)
                        "Command" -> command = ValueCommand(child)
                        "CancelDelayCommand" -> command = CancelDelayCommandParser(child)
                    }

                    if (command != null) {
                        commands.add(command)
                    }
                }
                i++
            }
            return commands
        }
        /**
         * Same walk as parseChildren, but only VariableCommand and ProviderCommand children
         * produce parsers; every other tag is ignored.
         */
        fun parseStateChildren(item: Element, root: ScreenElementRoot): ArrayList<CommandParser> {
            var child: Element
            val commands = ArrayList<CommandParser>()
            val list = item.childNodes
            var i = 0
            val N = list.length
            while (i < N) {
                val node = list.item(i)
                if (node != null && Node.ELEMENT_NODE == node.nodeType && node is Element) {
                    var command: CommandParser? = null
                    child = node
                    when (child.nodeName) {
                        "VariableCommand" -> command = ExpressionCommandParser(child)
                        "ProviderCommand" -> command = ProviderCommandFactory(child)
                    }

                    if (command != null) {
                        commands.add(command)
                    }
                }
                i++
            }
            return commands
        }
    }

    /**
     * May return null when the element lacks what the command needs, as CancelDelayCommandParser
     * does for an empty target.
     */
    fun create(context: RenderContext, root: ScreenElementRoot?): WidgetCommand?

}
