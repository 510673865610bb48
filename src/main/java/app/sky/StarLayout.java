/*
 * Defines two star-field presets, each pairing a star count with a spread vector: 350 stars or
 * 1000.
 */
package app.sky;

import app.graphics.math.Vector3;

public enum StarLayout {
    NORMAL_STARS(350, new Vector3(1.2f, 1.3f, 0.0f)),
    FOLDABLE_STARS(1000, new Vector3(0.8f, 1.8f, 0.0f));

    public final Vector3 spread;
    public final int starCount;

    StarLayout(int starCount, Vector3 spread) {
        this.starCount = starCount;
        this.spread = spread;
    }
}
