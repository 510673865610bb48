package app.datastore;

import android.os.Handler;

/** A rendered root that elements and commands post their work to. */
public interface HandlerProvider {
    Handler getHandler();

    /** The element tree it shows. */
    RenderElement getRoot();

    default long getUpdateTime() {
        return 0L;
    }

    /** When its animation started (elapsed realtime). */
    default long getStartTime() {
        return 0L;
    }
}
