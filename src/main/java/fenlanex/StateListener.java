package fenlanex;

/**
 * Each callback receives the sprite whose playback state changed.
 */
public interface StateListener {

    public void onStart(Sprite sprite);

    public void onPause5(Sprite sprite);

    public void onRelease(Sprite sprite);

}
