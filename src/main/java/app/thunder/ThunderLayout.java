/*
 * Chooses random start and end points for a bolt from the screen size and an orientation. The
 * constructor calls updateSizes, which replaces the field defaults with limits derived from width
 * and height. Each applyOrientation call then draws fresh random values within those limits and
 * overwrites startPoint and endPoint. The two points are not set until applyOrientation has been
 * called at least once.
 */
package app.thunder;

import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;

public class ThunderLayout {
    public Vector2 endPoint;
    private float heightAlt = 2184.0f;
    private float heightFull = 2184.0f;
    private float heightHalf = 900.0f;
    private float height;
    private float longSide = 880.0f;
    public Vector2 startPoint;
    private float shortSide = 200.0f;
    private float sideShort = 1200.0f;
    private float widthAlt = 2000.0f;
    private float sideMid = 1500.0f;
    private float width;

    public ThunderLayout(float width, float height) {
        this.width = width;
        this.height = height;
        updateSizes();
    }

    public void applyOrientation(Orientation orientation) {
        // These locals shadow the fields of the same names. For a 1080 by 2400 screen, x falls
        // between 200 and 880. heightAlt falls between 2400 and 2200, and midSideHeight between
        // 1800 and 2000.
        float longSide = MathUtils.random(this.shortSide, this.longSide);
        float heightAlt = MathUtils.random(this.heightAlt, this.widthAlt);
        float midSideHeight = MathUtils.random(this.sideShort, this.sideMid);
        switch (orientation) {
            // The vertical cases start at y = height and end at height / 2 - 200. The left case
            // puts the end x between 0 and the start x, and the right case between the start x and
            // width.
            case LeftVertical:
                float longSideLeft = MathUtils.random(0.0f, longSide);
                this.startPoint = new Vector2(longSide, this.heightFull);
                this.endPoint = new Vector2(longSideLeft, this.heightHalf);
                return;
            case RightVertical:
                float longSideRight = MathUtils.random(longSide, this.width);
                this.startPoint = new Vector2(longSide, this.heightFull);
                this.endPoint = new Vector2(longSideRight, this.heightHalf);
                return;
            // The horizontal cases run from one side edge, near y = height, to the opposite edge
            // lower down.
            case LeftHorizontal:
                this.startPoint = new Vector2(0.0f, heightAlt);
                this.endPoint = new Vector2(this.width, midSideHeight);
                return;
            case RightHorizontal:
                this.startPoint = new Vector2(this.width, heightAlt);
                this.endPoint = new Vector2(0.0f, midSideHeight);
                return;
            // The top cases start at y = height, within 200 of the left edge or beyond width -
            // 200. Each ends on the opposite side edge.
            case TopLeftHorizontal:
                float longSideTopLeft = MathUtils.random(0.0f, this.shortSide);
                this.startPoint = new Vector2(longSideTopLeft, this.height);
                this.endPoint = new Vector2(this.width, midSideHeight);
                return;
            case TopRightHorizontal:
                float longSideTopRight = MathUtils.random(this.longSide, this.width);
                this.startPoint = new Vector2(longSideTopRight, this.height);
                this.endPoint = new Vector2(0.0f, midSideHeight);
                return;
            default:
                return;
        }
    }

    /**
     * Must be called again after width or height change, since every limit is derived from them.
     * Worked with 1080 by 2400: longSide 880, heightHalf 1000, widthAlt 2200, sideMid 2000 and
     * sideShort 1800.
     */
    public void updateSizes() {
        this.shortSide = 200.0f;
        this.longSide = this.width - 200.0f;
        this.heightFull = this.height;
        this.heightHalf = (this.height / 2.0f) - 200.0f;
        this.heightAlt = this.height;
        this.widthAlt = this.height - 200.0f;
        this.sideMid = this.height - 400.0f;
        this.sideShort = this.height - 600.0f;
    }
}
