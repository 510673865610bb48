/*
 * Computes six bounding planes by transforming the eight corners of the cube from -1 to 1 on each
 * axis with a matrix. The corners are flattened once into a shared static array. update copies
 * them into the per-instance scratch array, projects that copy in place, unpacks it into points
 * and builds each plane from three of those points.
 */
package app.graphics.math;

public class Frustum {
    protected static final Vector3[] CORNER_POINTS;
    protected static final float[] CORNER_FLOATS;
    protected final float[] combined = new float[24];
    public final Plane[] planes = new Plane[6];
    public final Vector3[] points;

    static {
        // update relies on this order: indices 0 to 3 are the z = -1 face and 4 to 7 the z = +1
        // face, both walked in the same winding.
        Vector3[] vector3Arr = {new Vector3(-1.0f, -1.0f, -1.0f), new Vector3(1.0f, -1.0f, -1.0f), new Vector3(1.0f, 1.0f, -1.0f), new Vector3(-1.0f, 1.0f, -1.0f), new Vector3(-1.0f, -1.0f, 1.0f), new Vector3(1.0f, -1.0f, 1.0f), new Vector3(1.0f, 1.0f, 1.0f), new Vector3(-1.0f, 1.0f, 1.0f)};
        CORNER_POINTS = vector3Arr;
        CORNER_FLOATS = new float[vector3Arr.length * 3];
        int i = 0;
        for (Vector3 vector3 : CORNER_POINTS) {
            float[] fArr = CORNER_FLOATS;
            int i2 = i + 1;
            fArr[i] = vector3.x;
            int i3 = i2 + 1;
            fArr[i2] = vector3.y;
            i = i3 + 1;
            fArr[i3] = vector3.z;
        }
    }

    public Frustum() {
        Vector3[] vector3Arr = {new Vector3(), new Vector3(), new Vector3(), new Vector3(), new Vector3(), new Vector3(), new Vector3(), new Vector3()};
        this.points = vector3Arr;
        for (int i = 0; i < 6; i++) {
            this.planes[i] = new Plane(new Vector3(), 0.0f);
        }
    }

    public void update(Matrix4 matrix4) {
        float[] fArr = CORNER_FLOATS;
        float[] fArr2 = this.combined;
        System.arraycopy(fArr, 0, fArr2, 0, fArr.length);
        // Transforms 8 points of 3 floats each, starting at offset 0, overwriting the copy and
        // leaving the static corners untouched.
        Matrix4.project(matrix4.values, this.combined, 0, 8, 3);
        int i = 0;
        for (int i2 = 0; i2 < 8; i2++) {
            Vector3 vector3 = this.points[i2];
            float[] fArr3 = this.combined;
            int i3 = i + 1;
            vector3.x = fArr3[i];
            int i4 = i3 + 1;
            vector3.y = fArr3[i3];
            i = i4 + 1;
            vector3.z = fArr3[i4];
        }
        // Each plane takes three corners of one face: plane 0 the z = -1 face, 1 z = +1, 2 x = -1,
        // 3 x = +1, 4 y = +1 and 5 y = -1.
        this.planes[0].set(this.points[1], this.points[0], this.points[2]);
        this.planes[1].set(this.points[4], this.points[5], this.points[7]);
        this.planes[2].set(this.points[0], this.points[4], this.points[3]);
        this.planes[3].set(this.points[5], this.points[1], this.points[6]);
        this.planes[4].set(this.points[2], this.points[3], this.points[6]);
        this.planes[5].set(this.points[4], this.points[0], this.points[1]);
    }
}
