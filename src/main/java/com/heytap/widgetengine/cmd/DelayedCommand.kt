/*
 * Pairs a widget command with the delay before it runs.
 */
package com.heytap.widgetengine.cmd

class DelayedCommand(delay: Long, command: WidgetCommand) {
    val delay: Long = delay
    val command = command
}
