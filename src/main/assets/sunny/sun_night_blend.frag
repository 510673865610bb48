#version 300 es
// Star trails: the accumulated trails (u_tex0) dimmed by u_alphaDecrease, with this frame's stars (u_tex1) on top.
precision mediump float;
uniform sampler2D u_tex0;
uniform sampler2D u_tex1;
uniform float u_alphaDecrease;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    float trail = texture(u_tex0, v_texCoord0).r - u_alphaDecrease;
    float star = texture(u_tex1, v_texCoord0).r;
    fragColor = vec4(vec3(max(trail, star)), 1.0);
}
