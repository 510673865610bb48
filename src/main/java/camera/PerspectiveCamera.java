package camera;

import app.graphics.math.Matrix4;
import app.graphics.math.Vector3;

/**
 * A camera whose projection is orthographic over a viewport of [viewportWidth] x
 * [viewportHeight] centred on its position; PerspectiveCamera2 is the perspective one.
 */
public class PerspectiveCamera {
    public final Vector3 position = new Vector3();
    public final Vector3 direction = new Vector3(0, 0, -1);
    public final Vector3 up = new Vector3(0, 1, 0);
    public final Matrix4 projection = new Matrix4();
    public final Matrix4 view = new Matrix4();
    public final Matrix4 combined = new Matrix4();
    public float near = 1;
    public float far = 100;
    public float viewportWidth;
    public float viewportHeight;

    public PerspectiveCamera(float viewportWidth, float viewportHeight) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    /** Turns the camera to look at the point (x, y, z). */
    public void lookAt(float x, float y, float z) {
        direction.set(x - position.x, y - position.y, z - position.z).normalize();
    }

    public void lookAt(Vector3 target) {
        lookAt(target.x, target.y, target.z);
    }

    protected void updateProjection() {
        android.opengl.Matrix.orthoM(projection.values, 0, -viewportWidth / 2, viewportWidth / 2,
                -viewportHeight / 2, viewportHeight / 2, near, far);
    }

    /** Recomputes projection, view and combined from the fields. */
    public void update() {
        updateProjection();
        android.opengl.Matrix.setLookAtM(view.values, 0, position.x, position.y, position.z,
                position.x + direction.x, position.y + direction.y, position.z + direction.z, up.x, up.y, up.z);
        android.opengl.Matrix.multiplyMM(combined.values, 0, projection.values, 0, view.values, 0);
    }
}
