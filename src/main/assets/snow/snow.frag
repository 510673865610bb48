#version 300 es
// A snow flake: the round sprite's alpha (u_tex0) times the flake's and u_finalAlpha, as premultiplied white
// (the blend path keeps it in the red channel of its RG target).
precision mediump float;
uniform sampler2D u_tex0;
uniform float u_finalAlpha;
uniform float u_enableBlend;
in float v_alpha;
out vec4 fragColor;

void main() {
    float a = clamp(texture(u_tex0, gl_PointCoord).a * v_alpha * u_finalAlpha, 0.0, 1.0);
    fragColor = vec4(a, a, a, a);
}
