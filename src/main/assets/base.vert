#version 300 es
// Full-screen quad of graphics.PostProcessPass / QuadDrawer: a_position in -1..1, a_texCoord0 in 0..1.
in vec3 a_position;
in vec2 a_texCoord0;
out vec2 v_texCoord0;

void main() {
    gl_Position = vec4(a_position, 1.0);
    v_texCoord0 = a_texCoord0;
}
