package app.datastore;

import android.os.Handler;

/** An element of a rendered widget tree: found by name, ticked with the clock. */
public interface RenderElement {
    RenderElement findElement(String name);

    void tick(long time);

    /** Hands the element the handler of the root that reads it (script variables post to it). */
    default void apply(Handler handler) {
    }
}
