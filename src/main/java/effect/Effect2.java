package effect;

import lifecycle.Disposable;

/** A drawing part of a weather effect, sized by resize before it draws. */
public abstract class Effect2 implements Disposable {
    private int width;
    private int height;

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
