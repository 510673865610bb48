#version 300 es
// The star field of app.sky.SunNightSprite: one point per star, turned by u_worldTrans, sized a_size times
// u_dpiScale; each star twinkles once every a_interval seconds, offset by a_start.
in vec3 a_position;
in float a_size;
in float a_alpha;
in float a_start;
in float a_interval;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;
uniform float u_time;
uniform float u_dpiScale;
out float v_alpha;

void main() {
    gl_Position = u_projViewTrans * u_worldTrans * vec4(a_position, 1.0);
    gl_PointSize = a_size * u_dpiScale;
    float phase = mod(u_time + a_start, a_interval) / a_interval;
    v_alpha = a_alpha * (0.5 + 0.5 * cos(phase * 6.2831853));
}
