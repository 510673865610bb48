package app.graphics.math;

/** Easing curves on plain floats. */
public final class Curves {
    private Curves() {
    }

    /** 0 below [edge0], 1 above [edge1], a Hermite step between, as GLSL smoothstep. */
    public static float smoothStep(float edge0, float edge1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }
}
