#version 300 es
// Hail stones as points (HailParticles, moved on the CPU): a_position in screen space, sized a_size pixels.
uniform float u_pointSizeScale;
in vec2 a_position;
in vec2 a_velocity;
in float a_size;
in float a_depth;
in float a_alpha;
out float v_alpha;

void main() {
    v_alpha = a_alpha;
    gl_Position = vec4(a_position, 0.0, 1.0);
    gl_PointSize = a_size * u_pointSizeScale;
}
