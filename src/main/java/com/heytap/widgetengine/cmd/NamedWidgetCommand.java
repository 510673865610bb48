/*
 * A WidgetCommand that also reports its command name.
 */
package com.heytap.widgetengine.cmd;

public interface NamedWidgetCommand extends WidgetCommand {
    String getCommandName();
}
