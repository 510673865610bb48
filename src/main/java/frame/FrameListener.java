/*
 * Callback pair marking the start and end of drawing a frame.
 */
package frame;

public interface FrameListener {
    public void onStartDrawFrame();
    public void onEndDrawFrame();
}
