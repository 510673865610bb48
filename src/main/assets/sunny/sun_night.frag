#version 300 es
// A star: a round dot whose brightness (in the red channel of the RG8 star buffer) is its twinkling alpha.
precision mediump float;
in float v_alpha;
out vec4 fragColor;

void main() {
    float disc = 1.0 - smoothstep(0.25, 0.5, length(gl_PointCoord - 0.5));
    fragColor = vec4(vec3(v_alpha * disc), 1.0);
}
