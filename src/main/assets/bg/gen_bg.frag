#version 300 es
// A vertical gradient from u_startColor (bottom) to u_endColor (top), rendered into a texture.
precision mediump float;
uniform vec4 u_startColor;
uniform vec4 u_endColor;
in vec2 v_texCoord0;
out vec4 fragColor;

void main() {
    fragColor = mix(u_startColor, u_endColor, v_texCoord0.y);
}
