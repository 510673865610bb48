/*
 * A mutable 3D float vector. Most operations (add, subtract, scale, cross, transform, rotate,
 * normalize) overwrite this instance and return it for chaining. copy gives an independent
 * instance to work on. The shared constants X, Y, Z and ZERO are ordinary instances, so calling a
 * mutator on one changes it for every user. Call copy first.
 */
package app.graphics.math;

import java.io.Serializable;

import util.NumberUtils;

public class Vector3 implements Serializable {
    public float x, y, z;

    public static final Vector3 X = new Vector3(1, 0, 0);
    public static final Vector3 Y = new Vector3(0, 1, 0);
    public static final Vector3 Z = new Vector3(0, 0, 1);
    public static final Vector3 ZERO = new Vector3(0, 0, 0);

    /**
     * Static scratch matrix reused by every rotate call instead of allocating one each time.
     */
    private static final Matrix4 tempMatrix = new Matrix4();

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3(Vector3 vector) {
        this.copyFrom(vector);
    }

    public static float length(final float x, final float y, final float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public Vector3 addComponents(float x, float y, float z) {
        return set(this.x + x, this.y + y, this.z + z);
    }

    public Vector3 add(Vector3 otherVector) {
        return addComponents(otherVector.x, otherVector.y, otherVector.z);
    }

    public Vector3 copy() {
        return new Vector3(this);
    }

    /**
     * All three new components are computed from the old values before set runs, so none is read
     * after being overwritten. For example, (1,0,0) crossed with (0,1,0) gives (0*0-0*1, 0*0-1*0,
     * 1*1-0*0) = (0,0,1).
     */
    public Vector3 crossComponents(float otherX, float otherY, float otherZ) {
        return this.set(
                y * otherZ - z * otherY,
                z * otherX - x * otherZ,
                x * otherY - y * otherX
        );
    }

    public Vector3 cross(Vector3 vector) {
        return this.set(
                y * vector.z - z * vector.y,
                z * vector.x - x * vector.z,
                x * vector.y - y * vector.x
        );
    }

    /**
     * Compares through NumberUtils.floatToIntBits rather than ==, and hashCode uses the same conversion,
     * so equal vectors always hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Vector3 other = (Vector3) obj;
        if (NumberUtils.floatToIntBits(x) != NumberUtils.floatToIntBits(other.x))
            return false;
        if (NumberUtils.floatToIntBits(y) != NumberUtils.floatToIntBits(other.y))
            return false;
        if (NumberUtils.floatToIntBits(z) != NumberUtils.floatToIntBits(other.z))
            return false;
        return true;
    }

    public float dot(Vector3 vector) {
        return x * vector.x + y * vector.y + z * vector.z;
    }

    /**
     * Exact comparison: tiny non-zero components count as non-zero.
     */
    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }

    /**
     * Combines the same bit conversions as equals with the usual 31-multiplier scheme.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + NumberUtils.floatToIntBits(x);
        result = prime * result + NumberUtils.floatToIntBits(y);
        result = prime * result + NumberUtils.floatToIntBits(z);
        return result;
    }

    public float lengthSquared() {
        return (x * x + y * y + z * z);
    }

    /**
     * Reads values as a column-major 4x4 matrix, treating the point as w = 1 with no perspective
     * divide. The translation comes from m[12..14], so an identity matrix with m[12] = 5 adds 5 to
     * x.
     */
    public Vector3 transform(Matrix4 matrix) {
        final float[] m = matrix.values;
        return set(
                x * m[0] + y * m[4] + z * m[8] + m[12],
                x * m[1] + y * m[5] + z * m[9] + m[13],
                x * m[2] + y * m[6] + z * m[10] + m[14]);
    }

    /**
     * A zero vector is returned unchanged, which avoids division by zero, and unit length needs no
     * work. (3,4,0) has length squared 25, is scaled by 1/5 and becomes (0.6,0.8,0).
     */
    public Vector3 normalize() {
        final float len2 = lengthSquared();
        if (len2 == 0f || len2 == 1f)
            return this;
        return scale(1f / (float) Math.sqrt(len2));
    }

    /**
     * Overwrites the shared tempMatrix with a rotation about axis, then applies it through
     * transform.
     */
    public Vector3 rotate(final Vector3 axis, final float degrees) {
        tempMatrix.setToRotation(axis, degrees);
        return transform(tempMatrix);
    }

    public Vector3 scale(float scalar) {
        return set(x * scalar, y * scalar, z * scalar);
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 copyFrom(Vector3 vector) {
        return set(vector.x, vector.y, vector.z);
    }

    public Vector3 subtractComponents(float x, float y, float z) {
        return set(this.x - x, this.y - y, this.z - z);
    }

    public Vector3 subtract(Vector3 vector) {
        return subtractComponents(vector.x, vector.y, vector.z);
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
