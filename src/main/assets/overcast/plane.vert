#version 300 es
// The overcast sky plane: the full-screen quad of graphics.PostProcessPass (a_position -1..1, a_texCoord0 0..1).
in vec3 a_position;
in vec2 a_texCoord0;
out vec2 v_texCoord0;

void main() {
    gl_Position = vec4(a_position, 1.0);
    v_texCoord0 = a_texCoord0;
}
