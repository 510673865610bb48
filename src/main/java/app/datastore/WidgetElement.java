package app.datastore;

/** An element of a full-screen widget tree. */
public interface WidgetElement extends RenderElement {
    @Override
    WidgetElement findElement(String name);
}
