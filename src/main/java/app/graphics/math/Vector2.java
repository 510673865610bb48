/*
 * A mutable 2D vector whose changing methods all write the receiver in place and return it, so
 * calls chain; copy first to keep the old value. The scl and length methods are aliases of scale,
 * multiply and len.
 */
package app.graphics.math;

/** A 2D vector, changed in place by its methods. */
public class Vector2 {
    public float x, y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 other) {
        this(other.x, other.y);
    }

    public Vector2 copy() {
        return new Vector2(this);
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2 add(Vector2 other) {
        return set(x + other.x, y + other.y);
    }

    public Vector2 sub(Vector2 other) {
        return set(x - other.x, y - other.y);
    }

    public Vector2 scale(float scalar) {
        return set(x * scalar, y * scalar);
    }

    public Vector2 scl(float scalar) {
        return scale(scalar);
    }

    public Vector2 scl(float scaleX, float scaleY) {
        return multiply(scaleX, scaleY);
    }

    /** A zero vector stays as it is. */
    public Vector2 normalize() {
        float len = len();
        // For example (3, 4) has length 5 and becomes (0.6, 0.8).
        return len == 0f ? this : scale(1f / len);
    }

    /** Scales x and y apart. */
    public Vector2 multiply(float scaleX, float scaleY) {
        return set(x * scaleX, y * scaleY);
    }

    /** Turns the vector counter-clockwise by [degrees]. */
    public Vector2 rotate(float degrees) {
        // For example (1, 0) turned by 90 degrees gives (cos 90°, sin 90°), about (0, 1) up to
        // float rounding.
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        return set(x * cos - y * sin, x * sin + y * cos);
    }

    public float len() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public float length() {
        return len();
    }
}
