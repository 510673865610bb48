/*
 * Observes an activity's lifecycle, logging each event with the activity's class name and hash
 * code, and unregisters itself on destroy. Both fields must be set before the observer is added.
 */
package com.heytap.widgetengine.util;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

class LogUtil$1 implements LifecycleEventObserver {
    ComponentActivity activity;
    Lifecycle lifecycle;

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        WeLog.debug("ActivityLifecycle", "onStateChanged: " + event + " ===> " + this.activity.getClass().getName() + "  hash:" + this.activity.hashCode());
        if (event == Lifecycle.Event.ON_DESTROY) {
            this.lifecycle.removeObserver(this);
        }
    }
}
