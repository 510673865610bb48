/*
 * A parcelable command run against a render context, a screen root and an app widget id, yielding
 * a DelayedCommand.
 */
package com.heytap.widgetengine.cmd;

import android.os.Parcelable;

import app.datastore.RenderContext;

import com.heytap.widgetengine.ScreenElementRoot;

public interface WidgetCommand extends Parcelable {
    DelayedCommand execute2(RenderContext context, ScreenElementRoot screenRoot, int appWidgetId);
}
