#version 300 es
// The star buffer (u_tex0, brightness in red) drawn as white light at u_alpha.
precision mediump float;
uniform sampler2D u_tex0;
uniform float u_alpha;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    fragColor = vec4(1.0, 1.0, 1.0, texture(u_tex0, v_texCoord0).r * u_alpha);
}
