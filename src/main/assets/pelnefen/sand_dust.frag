#version 300 es
// A sand grain: the round sprite's alpha (u_tex0) in sand colour, at the grain's alpha times u_finalAlpha.
precision mediump float;
uniform sampler2D u_tex0;
uniform float u_finalAlpha;
in float v_alpha;
out vec4 fragColor;

void main() {
    fragColor = vec4(0.8, 0.62, 0.4, texture(u_tex0, gl_PointCoord).a * v_alpha * u_finalAlpha);
}
