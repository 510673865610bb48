#version 300 es
// Snow flakes as points (weather.snow.ParticleBatch): each drifts from a_position by the preset velocity
// (u_xToFace, u_velocity, u_zToFace) since a_start, sized by a_size over its distance.
uniform mat4 u_projViewTrans;
uniform mat4 u_viewTrans;
uniform float u_time;
uniform float u_timeScale;
uniform float u_xToFace;
uniform float u_velocity;
uniform float u_zToFace;
uniform float u_farClip;
uniform float u_pointSizeScale;
in vec3 a_position;
in float a_start;
in float a_size;
in float a_alpha;
in float a_random;
out float v_alpha;

void main() {
    float t = max(u_time - a_start, 0.0) * u_timeScale;
    vec3 pos = a_position + vec3(u_xToFace, u_velocity, u_zToFace) * t;
    float depth = max(-(u_viewTrans * vec4(pos, 1.0)).z, 0.05);
    v_alpha = a_alpha * (1.0 - clamp(depth / u_farClip, 0.0, 1.0));
    gl_Position = u_projViewTrans * vec4(pos, 1.0);
    gl_PointSize = a_size * u_pointSizeScale / depth;
}
