package app.graphics.math;

/** A 4x4 column-major matrix, as GL takes it in glUniformMatrix4fv. */
public class Matrix4 {
    public final float[] values = new float[16];

    public Matrix4() {
        identity();
    }

    public Matrix4 identity() {
        android.opengl.Matrix.setIdentityM(values, 0);
        return this;
    }

    /** Rotation of [degrees] around [axis], with no translation. */
    public Matrix4 setToRotation(Vector3 axis, float degrees) {
        android.opengl.Matrix.setRotateM(values, 0, degrees, axis.x, axis.y, axis.z);
        return this;
    }

    /** Rotates by [degrees] around [axis], after what the matrix already does. */
    public Matrix4 rotate(Vector3 axis, float degrees) {
        android.opengl.Matrix.rotateM(values, 0, degrees, axis.x, axis.y, axis.z);
        return this;
    }

    public Matrix4 setTranslation(Vector3 translation) {
        return setTranslation(translation.x, translation.y, translation.z);
    }

    /** Sets only the translation column. */
    public Matrix4 setTranslation(float x, float y, float z) {
        values[12] = x;
        values[13] = y;
        values[14] = z;
        return this;
    }
}
