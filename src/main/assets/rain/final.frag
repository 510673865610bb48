#version 300 es
// The rain buffer (u_tex0, premultiplied) over the screen, flipped left to right when u_needMirror is 1.
precision mediump float;
uniform sampler2D u_tex0;
uniform float u_needMirror;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    vec2 uv = vec2(mix(v_texCoord0.x, 1.0 - v_texCoord0.x, u_needMirror), v_texCoord0.y);
    vec4 c = texture(u_tex0, uv);
    fragColor = vec4(c.rgb / max(c.a, 0.001), c.a);
}
