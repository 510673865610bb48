package app.datastore;

/** A widget resource that can't be loaded (bad manifest, missing node, loop in binders). */
public class WidgetException extends Exception {
    public WidgetException(String message) {
        super(message);
    }
}
