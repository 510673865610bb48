/*
 * A mutable holder for a scale and an x/y translation with value equality. equals compares the
 * three floats with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f. hashCode
 * combines the same floats through their bit patterns, which keeps it consistent with equals.
 */
package video.render.config;

public final class WallpaperMatrixParam2 {

    private float scale;
    private float transX;

    public WallpaperMatrixParam2(float scale, float transX, float transY) {
        this.scale = scale;
        this.transX = transX;
        this.transY = transY;
    }

    private float transY;

    public final float getScale() {
        return scale;
    }

    public final float getTransX() {
        return transX;
    }

    public final float getTransY() {
        return transY;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setTransX(float transX) {
        this.transX = transX;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WallpaperMatrixParam2)) {
            return false;
        }
        WallpaperMatrixParam2 other = (WallpaperMatrixParam2) obj;
        if (Float.compare(this.scale, other.scale) != 0) {
            return false;
        }
        if (Float.compare(this.transX, other.transX) != 0) {
            return false;
        }
        return Float.compare(this.transY, other.transY) == 0;
    }

    public final void setTransY(float transY) {
        this.transY = transY;
    }

    public final void copyFrom(WallpaperMatrixParam2 other) {
        // A null source resets the object to scale 1 with no translation.
        this.scale = other != null ? other.scale : 1.0f;
        this.transX = other != null ? other.transX : 0.0f;
        this.transY = other != null ? other.transY : 0.0f;
    }

    public int hashCode() {
        // Combines the fields in the order scale, transX, transY with multiplier 31, so swapping
        // transX and transY usually gives a different hash.
        return (((Float.floatToIntBits(this.scale) * 31) + Float.floatToIntBits(this.transX)) * 31) + Float.floatToIntBits(this.transY);
    }

    public String toString() {
        return "WallpaperMatrixParam(scale=" + this.scale + ", transX=" + this.transX + ", transY=" + this.transY + ')';
    }
}
