package fenlanex;

/**
 * Each callback receives the sprite whose playback state changed.
 */
public interface StateListener {

    public void onElementRemoved(Sprite sprite);

    public void onElementAdded(Sprite sprite);

    public void onTranslateZChanged(Sprite sprite);

}
