#version 300 es
// Sand grains as points (pelnefen.DustBatch): each blown from a_position at (u_sandSpeedX, u_sandSpeedY) times
// a_speed_random since a_start, wobbling by u_disturbance, sized by a_size over its distance from the camera.
uniform mat4 u_projViewTrans;
uniform mat4 u_viewTrans;
uniform float u_time;
uniform float u_sandSpeedX;
uniform float u_sandSpeedY;
uniform float u_disturbance;
uniform float u_camZ;
uniform float u_farClip;
uniform float u_pointSizeScale;
in vec3 a_position;
in float a_start;
in float a_speed_random;
in float a_alpha;
in float a_random;
in float a_size;
out float v_alpha;

void main() {
    float t = max(u_time - a_start, 0.0);
    vec3 pos = a_position + vec3(u_sandSpeedX, u_sandSpeedY, 0.0) * a_speed_random * t;
    pos.y += u_disturbance * sin(t * 3.0 + a_random * 6.2832);
    float depth = max(-(u_viewTrans * vec4(pos, 1.0)).z, 0.1);
    v_alpha = a_alpha * (1.0 - clamp(depth / u_farClip, 0.0, 1.0));
    gl_Position = u_projViewTrans * vec4(pos, 1.0);
    gl_PointSize = (2.0 + 30.0 * a_size) * u_pointSizeScale * u_camZ / depth;
}
