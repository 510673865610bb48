package fenlanex;

/**
 * Each callback receives the sprite that was added, removed or moved in z.
 */
public interface StateListener {

    public void onElementRemoved(Sprite sprite);

    public void onElementAdded(Sprite sprite);

    public void onTranslateZChanged(Sprite sprite);

}
