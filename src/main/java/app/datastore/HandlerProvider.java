package app.datastore;

import android.os.Handler;

import widget.element.ScreenElement;

/** A rendered root that elements and commands post their work to. */
public interface HandlerProvider {
    Handler getHandler();

    ScreenElement getRoot();

    long getUpdateTime();
}
