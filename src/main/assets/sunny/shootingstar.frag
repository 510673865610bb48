#version 300 es
// A shooting star's trail: warm white at the vertex alpha times u_finalAlpha.
precision mediump float;
uniform float u_finalAlpha;
in float v_alpha;
out vec4 fragColor;

void main() {
    fragColor = vec4(1.0, 0.9, 0.7, v_alpha * u_finalAlpha);
}
