#version 300 es
// The snow buffer (u_tex0, flake cover in red) as white at u_alpha, flipped left to right when u_needMirror is 1.
precision mediump float;
uniform sampler2D u_tex0;
uniform float u_needMirror;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    vec2 uv = vec2(mix(v_texCoord0.x, 1.0 - v_texCoord0.x, u_needMirror), v_texCoord0.y);
    fragColor = vec4(1.0, 1.0, 1.0, texture(u_tex0, uv).r * u_alpha);
}
