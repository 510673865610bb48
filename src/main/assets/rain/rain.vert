#version 300 es
// Rain drops as points (RainParticleBatch): each falls from a_position with a_velocity and a_acc since a_start,
// sized by a_size over its distance; a_type picks the sprite (0 drop, 1 blurred drop, 2 splash circle).
uniform mat4 u_projViewTrans;
uniform mat4 u_viewTrans;
uniform float u_time;
uniform float u_farClip;
uniform float u_focalWidth;
uniform float u_focalDistance;
in vec3 a_position;
in vec2 a_velocity;
in vec2 a_acc;
in float a_start;
in float a_size;
in float a_type;
in float a_random;
out float v_type;
out float v_alpha;

void main() {
    float t = max(u_time - a_start, 0.0);
    vec3 pos = a_position + vec3(a_velocity * t + 0.5 * a_acc * t * t, 0.0);
    float depth = max(-(u_viewTrans * vec4(pos, 1.0)).z, 0.1);
    // Out of focus drops use the blurred sprite; drops past the far clip fade out.
    float blur = clamp(abs(depth - u_focalDistance) / u_focalWidth, 0.0, 1.0);
    v_type = a_type < 0.5 ? blur : a_type;
    v_alpha = (1.0 - clamp(depth / u_farClip, 0.0, 1.0)) * (0.5 + 0.5 * a_random);
    gl_Position = u_projViewTrans * vec4(pos, 1.0);
    gl_PointSize = a_size / depth;
}
