#version 300 es
// A hail stone: the dot sprite's alpha (u_texDot) times the stone's, as premultiplied white.
precision mediump float;
uniform sampler2D u_texDot;
in float v_alpha;
out vec4 fragColor;

void main() {
    float a = texture(u_texDot, gl_PointCoord).a * v_alpha;
    fragColor = vec4(a, a, a, a);
}
