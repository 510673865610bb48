package camera;

/** A perspective camera with a vertical field of view in degrees. */
public class PerspectiveCamera2 extends PerspectiveCamera {
    public float fieldOfView;

    public PerspectiveCamera2(float fieldOfView, float viewportWidth, float viewportHeight) {
        super(viewportWidth, viewportHeight);
        this.fieldOfView = fieldOfView;
    }

    @Override
    protected void updateProjection() {
        android.opengl.Matrix.perspectiveM(projection.values, 0, fieldOfView, viewportWidth / viewportHeight, near, far);
    }
}
