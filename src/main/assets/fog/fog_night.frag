#version 300 es
// Night fog: a dark blue-grey where the smoke density (u_tex0, red) is, at u_alpha.
precision mediump float;
uniform sampler2D u_tex0;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    fragColor = vec4(0.32, 0.36, 0.44, texture(u_tex0, v_texCoord0).r * u_alpha);
}
