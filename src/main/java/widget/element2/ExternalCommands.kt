/*
 * Runs widget commands declared under Trigger child elements when the hosting activity starts or
 * stops. The constructor parses Trigger elements whose action is resume or pause into two parser
 * lists, keeping only five parser kinds. onStart and onStop then create a command from each stored
 * parser in order and run it according to its kind, and notifyResumed preloads sounds for the
 * resume list. With a null widgetContext nothing is parsed and every method does nothing.
 */
package widget.element2

import android.app.Activity
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.cmd.CommandParser
import com.heytap.widgetengine.cmd.ExpressionCommandParser
import com.heytap.widgetengine.cmd.ExternCommand
import com.heytap.widgetengine.cmd.ExternCommandParser
import com.heytap.widgetengine.cmd.ProviderCommandFactory
import com.heytap.widgetengine.cmd.SoundCommand
import com.heytap.widgetengine.cmd.SoundCommandNode
import com.heytap.widgetengine.cmd.VariableCommand
import com.heytap.widgetengine.cmd.VibrateCommandParser
import com.heytap.widgetengine.util.WeLog
import org.w3c.dom.Element

class ExternalCommands(ele: Element, private val widgetContext: ScreenElementRoot?) {
    /**
     * Filled only in the constructor and read in document order by onStart and notifyResumed;
     * pauseCommands is read only by onStop.
     */
    private val resumeCommands: MutableList<CommandParser> = ArrayList()
    private val pauseCommands: MutableList<CommandParser> = ArrayList()

    init {
        widgetContext?.let {
            val childNodes = ele.childNodes
            val length = childNodes.length
            // NodeList.item returns null for an index equal to length, so the null check below
            // also covers the final pass of this loop.
            for (i in 0..length) {
                val item = childNodes.item(i)
                // Node type 1 is an element node in the DOM; only elements named Trigger are
                // considered.
                if (item != null && item.nodeType.toInt() == 1 && "Trigger" == item.nodeName) {
                    val trigger = item as Element
                    if ("resume" == trigger.getAttribute("action")) {
                        // Parsers of any other kind are dropped, so they never run at resume.
                        resumeCommands.addAll(
                            CommandParser.parseChildren(
                                trigger,
                                it
                            ).filter { parser: CommandParser? ->
                                parser is VibrateCommandParser || parser is SoundCommandNode || parser is ProviderCommandFactory || parser is ExpressionCommandParser || parser is ExternCommandParser
                            })
                    }
                    if ("pause" == trigger.getAttribute("action")) {
                        pauseCommands.addAll(
                            CommandParser.parseChildren(
                                trigger,
                                it
                            ).filter { parser: CommandParser? ->
                                parser is VibrateCommandParser || parser is SoundCommandNode || parser is ProviderCommandFactory || parser is ExpressionCommandParser || parser is ExternCommandParser
                            })
                    }
                }
            }
        }
    }

    fun onStart(activity: Activity, runnable: Runnable?) {
        WeLog.debug(
            "ExternalCommands",
            "onStart resumeCommands size = " + resumeCommands.size
        )
        widgetContext?.let { root ->
            val refId = root.widgetData.widgetId
            // Set when any created command is a VariableCommand, so the runnable runs at most once
            // after the whole list, not once per command.
            var hasVar = false
            for (cmd in resumeCommands) {
                // A parser that creates null is skipped entirely.
                val execCmd = cmd.create(root.hostContext, root)
                if (execCmd != null) {
                    // Extern commands are scheduled against the activity and sound commands play
                    // with it; every other command goes through execute2.
                    if (execCmd is ExternCommand) {
                        execCmd.scheduleClose(activity, root, refId)
                    } else if (execCmd is SoundCommand) {
                        execCmd.playWithActivity(root.hostContext, root, refId, activity)
                    } else {
                        execCmd.execute2(root.hostContext, root, refId)
                    }
                    if (execCmd is VariableCommand) {
                        hasVar = true
                    }
                }
            }
            if (hasVar && runnable != null) {
                runnable.run()
            }
        }
    }

    /**
     * Mirrors onStart over the pause list, with the same dispatch and the same runnable rule.
     */
    fun onStop(activity: Activity, runnable: Runnable?) {
        WeLog.debug("ExternalCommands", "onStop pauseCommands size = " + pauseCommands.size)
        widgetContext?.let { root ->
            val refId = root.widgetData.widgetId
            var hasVar = false
            for (cmd in pauseCommands) {
                val execCmd = cmd.create(root.hostContext, root)
                if (execCmd != null) {
                    if (execCmd is ExternCommand) {
                        execCmd.scheduleClose(activity, root, refId)
                    } else if (execCmd is SoundCommand) {
                        execCmd.playWithActivity(root.hostContext, root, refId, activity)
                    } else {
                        execCmd.execute2(root.hostContext, root, refId)
                    }
                    if (execCmd is VariableCommand) {
                        hasVar = true
                    }
                }
            }
            if (hasVar && runnable != null) {
                runnable.run()
            }
        }
    }

    fun notifyResumed() {
        widgetContext?.let { root ->
            for (cmd in resumeCommands) {
                // Only sound parsers from the resume list are preloaded; sounds in the pause list
                // are not.
                if (cmd is SoundCommandNode) {
                    cmd.preloadSound(root)
                }
            }
        }
    }
}
